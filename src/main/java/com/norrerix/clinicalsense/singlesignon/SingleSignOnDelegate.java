/*
 * Callbacks a sign-on service uses to report start, success with user data, or failure.
 */
package com.norrerix.clinicalsense.singlesignon;

import org.json.JSONObject;

public interface SingleSignOnDelegate {
    public void authenticationStarted();
    public void userLoggedIn(JSONObject authInfo, JSONObject normalizedUser, JSONObject originalUser);
    public void loginFailed();
}

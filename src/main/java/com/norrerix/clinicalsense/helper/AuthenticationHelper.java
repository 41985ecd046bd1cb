package com.norrerix.clinicalsense.helper;

import android.content.Context;

import com.norrerix.clinicalsense.ClinicalSenseApp;

import org.json.JSONObject;

/**
 * The signed-in user, kept in the "authentication" preferences: the auth info that the server
 * saved (service, access token and id) and the user's name and picture.
 */
public class AuthenticationHelper {
    private static final String PREFERENCES = "authentication";

    private static AuthenticationHelper sharedInstance = null;
    private Context context;

    public static AuthenticationHelper getSharedInstace() {
        if (sharedInstance == null) {
            sharedInstance = new AuthenticationHelper(ClinicalSenseApp.getAppContext());
        }
        return sharedInstance;
    }

    public AuthenticationHelper(Context c) {
        context = c;
    }

    public boolean isAuthenticated() {
        return PrefsHelper.contains(context, PREFERENCES, "auth_info");
    }

    public void setAuthenticationInfo(JSONObject authInfo) {
        PrefsHelper.putString(context, PREFERENCES, "auth_info", authInfo.toString());
    }

    public void setUserData(JSONObject normalizedUser, JSONObject originalUser) {
        PrefsHelper.putString(context, PREFERENCES, "user", String.valueOf(normalizedUser));
        PrefsHelper.putString(context, PREFERENCES, "original_user", String.valueOf(originalUser));
    }

    public JSONObject getAuthenticationInfo() throws Exception {
        return new JSONObject(PrefsHelper.getString(context, PREFERENCES, "auth_info", "{}"));
    }

    /**
     * The normalized user: name, profile_image and id.
     */
    public JSONObject getUserData() throws Exception {
        return new JSONObject(PrefsHelper.getString(context, PREFERENCES, "user", "{}"));
    }
}

/*
 * Runs Facebook login through the SDK session. startAuthentication opens the active session,
 * onActivityResult passes the login screen's result back to it, and the status callback calls
 * getUserInfo once the session is open. getUserInfo reuses a user JSON cached in a private
 * preferences file, or else fetches the current graph user asynchronously and caches it. Either
 * way, the user becomes authInfo (service, token, id) and a normalized user, which go to the base
 * class's userLoggedIn for saving and reporting.
 */
package com.norrerix.clinicalsense.singlesignon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.norrerix.clinicalsense.ClinicalSenseApp;
import com.norrerix.clinicalsense.helper.PrefsHelper;

import org.json.JSONObject;

/**
 * Facebook authentication system
 */
public class SingleSignOnServiceFacebook extends SingleSignOnService {

    private static final String SERVICE_NAME = "Facebook";
    /**
     * Runs on each session state change, but only the opened state goes on to fetch the user;
     * closed or failed states notify no one from here.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if ( session.isOpened() ){
                getUserInfo();
            }
        }
    };

    /**
     * Preferences file holding the cached graph user JSON under the key facebook_user.
     */
    private static final String PREFERENCES = "single_sign_on_facebook";

    private Context context;

    /**
     * Constructor
     * @param activity the delegate
     */
    public SingleSignOnServiceFacebook(SingleSignOnDelegate activity){
        super(activity);
        // The application context is kept rather than the activity, for preference access.
        context = ClinicalSenseApp.getAppContext();
    }

    public static String getName(){
        return SERVICE_NAME;
    }

    @Override
    public void startAuthentication() {
        // The delegate is cast to Activity, so it must be one or a ClassCastException is thrown;
        // true lets the SDK show its login UI.
        Session.openActiveSession((Activity)this.activity, true, callback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Needed so the session learns the outcome of the login screen and fires the status
        // callback.
        Session.getActiveSession().onActivityResult(
                (Activity)this.activity,
                requestCode,
                resultCode,
                data);
    }

    public void getUserInfo(){

        if ( this.activity != null ){
            activity.authenticationStarted();
        }

        // With a cached user the graph request is skipped; this class never refreshes or removes
        // that entry.
        if ( PrefsHelper.contains(context, PREFERENCES, "facebook_user") ) {
            try {
                String data = PrefsHelper.getString(context, PREFERENCES, "facebook_user", "{}");
                JSONObject user = new JSONObject(data);
                // Returns after a successful hand-off; if the cached text fails to parse, the
                // catch falls through to a fresh request.
                userLoggedIn(user);
                return;
            } catch ( Exception e ){
                e.printStackTrace();
            }
        }

        Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                if (user != null) {
                    userLoggedIn(user.getInnerJSONObject());
                    // The cache is written after the hand-off, so the next login uses the cached
                    // path.
                    PrefsHelper.putString(context, PREFERENCES, "facebook_user", user.getInnerJSONObject().toString());
                } else {
                    // A null user, such as after a failed request, is reported straight to the
                    // delegate.
                    activity.loginFailed();
                }
            }
        }).executeAsync();
    }

    private JSONObject getNormalizedUser(JSONObject user){
        JSONObject normalizedUser = null;

        try {
            normalizedUser = new JSONObject();
            String profileImage =
                    "http://graph.facebook.com/" + user.getString("id") + "/picture?width=150&height=150&type=square";
            normalizedUser.put("profile_image", profileImage);
            normalizedUser.put("name", user.getString("name"));
            normalizedUser.put("id", user.getString("id"));

        } catch ( Exception e ){
            e.printStackTrace();
            normalizedUser = null;
        }

        return normalizedUser;
    }

    private void userLoggedIn(JSONObject user){
        try {
            JSONObject authInfo = new JSONObject();
            authInfo.put("service", SERVICE_NAME);
            // The token always comes from the current active session, even when the user data came
            // from the cache.
            authInfo.put("access_token", Session.getActiveSession().getAccessToken());
            authInfo.put("id", user.getString("id"));
            JSONObject normalizedUser = getNormalizedUser(user);

            userLoggedIn(authInfo, normalizedUser, user);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}

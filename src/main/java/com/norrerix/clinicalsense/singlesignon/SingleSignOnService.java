package com.norrerix.clinicalsense.singlesignon;

import android.app.Activity;
import android.content.Intent;

import com.norrerix.clinicalsense.helper.AuthenticationHelper;
import com.norrerix.clinicalsense.helper.Config;
import com.norrerix.clinicalsense.helper.NetworkHelper;

import org.json.JSONObject;

/**
 * Abstract methods for the single-sign-on services
 *
 */
public abstract class SingleSignOnService {

    /**
     * The activity that implements the SingleSignOnDelegate interface
     */
    protected SingleSignOnDelegate activity;

    /**
     * Constructor
     * @param activity the delegate
     */
    public SingleSignOnService(SingleSignOnDelegate activity){
        this.activity = activity;
    }

    /**
     * Method needed by subclasses
     * @return the service name
     */
    public static String getName(){
        // Static, so it is hidden rather than overridden: a call through SingleSignOnService
        // always gets "ABSTRACT". Each subclass declares its own.
        return "ABSTRACT";
    }

    /**
     * Start the authentication process
     */
    public abstract void startAuthentication();

    /**
     * Saves the logged-in user on the server, stores it locally and notifies the delegate
     * @param authInfo the service, access token and id of the user
     * @param normalizedUser the user data in a common format
     * @param originalUser the user data as returned by the service
     */
    protected void userLoggedIn(final JSONObject authInfo,
                                final JSONObject normalizedUser,
                                final JSONObject originalUser){
        try {
            // The cast is needed for runOnUiThread. If the delegate is not an Activity, the
            // exception is caught below and no delegate callback is made.
            final Activity _activity = (Activity)activity;
            // The server post runs off the main thread.
            new Thread(new Runnable(){
                @Override
                public void run() {
                    boolean userSaved = false;
                    try {
                        final NetworkHelper networkHelper = new NetworkHelper();
                        final JSONObject results =
                                networkHelper.apiPostJSONObject(Config.COMMENTS_SAVE_USER_URL, authInfo);
                        // Only an explicit "saved": true counts. A missing key, false, or any
                        // exception leads to loginFailed, and nothing is stored locally.
                        if ( results.has("saved") && results.getBoolean("saved") ){
                            // Auth data is stored locally only after the server confirms the save.
                            AuthenticationHelper.getSharedInstace().setAuthenticationInfo(authInfo);
                            AuthenticationHelper.getSharedInstace().setUserData(normalizedUser, originalUser);
                            userSaved = true;
                        }

                    } catch ( Exception e ){
                        e.printStackTrace();
                    }

                    final boolean success = userSaved;
                    if (activity != null) {
                        // Delegate callbacks are always delivered on the UI thread.
                        _activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    activity.userLoggedIn(authInfo, normalizedUser, originalUser);
                                } else {
                                    activity.loginFailed();
                                }
                            }
                        });
                    }
                }
            }).start();
        } catch ( Exception e ){
            e.printStackTrace();
        }
    }

    /**
     * @see android.support.v4.app.Fragment#onActivityResult(int, int, Intent)
     */
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}

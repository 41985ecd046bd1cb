package com.norrerix.clinicalsense.singlesignon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.norrerix.clinicalsense.ClinicalSenseApp;

import org.json.JSONObject;

/**
 * Google plus authentication system
 */
public class SingleSignOnServiceGooglePlus extends SingleSignOnService implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * onActivityResult acts only on this request code, so it must not clash with other codes the
     * activity uses.
     */
    private static final int RC_SIGN_IN = 100; /* Request code used to invoke sign in user interactions. */

    /* Google client to interact with Google API */
    private GoogleApiClient mGoogleApiClient;

    /* A flag indicating that a PendingIntent is in progress and prevents us from starting further
     * intents.
     */
    private boolean mIntentInProgress;

    /**
     * Set once the user starts sign-in; connection failures are resolved with UI only while it is
     * true.
     */
    private boolean mSignInClicked;

    /**
     * Last connection failure, read by resolveSignInError; null until onConnectionFailed has run.
     */
    private ConnectionResult mConnectionResult;

    private static final String SERVICE_NAME = "GooglePlus";

    /**
     * Request code for the Play Services error dialog; onActivityResult here ignores it.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Constructor
     * @param activity the delegate
     */
    public SingleSignOnServiceGooglePlus(SingleSignOnDelegate activity){
        super(activity);

        Context context = ClinicalSenseApp.getAppContext();

        //Initializing google plus api client
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();
    }

    public static String getName(){
        return SERVICE_NAME;
    }

    /**
     * Any result other than SUCCESS returns false; the error dialog is shown only for
     * user-recoverable errors.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ClinicalSenseApp.getAppContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity)this.activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    @Override
    public void startAuthentication() {
        if ( this.activity != null ){
            activity.authenticationStarted();
        }

        if ( checkPlayServices() ) {
            mSignInClicked = true;
            mGoogleApiClient.connect();
        } else {
            if ( this.activity != null ){
                activity.loginFailed();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            // A cancelled resolution clears mSignInClicked and fails the login, so the reconnect
            // below only stores the next failure instead of reopening the resolution screen.
            if (resultCode != Activity.RESULT_OK) {
                mSignInClicked = false;
                activity.loginFailed();
            }

            // Cleared before reconnecting, or onConnectionFailed would ignore the next failure.
            mIntentInProgress = false;

            // Skips connect while a connection attempt is already running.
            if (!mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
        }
    }

    /* A helper method to resolve the current ConnectionResult error. */
    private void resolveSignInError() {
        // Without a resolution the login fails.
        if (mConnectionResult.hasResolution()) {
            try {
                // Set before launching, so failures that arrive while the resolution screen is up
                // are ignored.
                mIntentInProgress = true;
                Activity activity = (Activity)this.activity;
                activity.startIntentSenderForResult(mConnectionResult.getResolution().getIntentSender(),
                        RC_SIGN_IN, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                // If the intent cannot be sent, reconnecting leads back to onConnectionFailed.
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        } else {
            activity.loginFailed();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Failures are ignored while a resolution screen is in progress.
        if (!mIntentInProgress) {
            // Store the ConnectionResult so that we can use it later when the user clicks
            // 'sign-in'.
            mConnectionResult = result;
            if (mSignInClicked) {
                // The user has already clicked 'sign-in' so we attempt to resolve all
                // errors until the user is signed in, or they cancel.
                resolveSignInError();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Read on the calling thread, before the worker starts.
        final Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
        final Activity activity = (Activity)this.activity;
        // GoogleAuthUtil.getToken blocks and throws if called on the main thread, so it runs on a
        // worker.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // The oauth2 scope requested here matches Plus.SCOPE_PLUS_LOGIN added in the
                    // constructor.
                    final String accessToken = GoogleAuthUtil.getToken(
                            activity,
                            Plus.AccountApi.getAccountName(mGoogleApiClient),
                            "oauth2:https://www.googleapis.com/auth/plus.login");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            userLoggedIn(currentPerson, accessToken);
                        }
                    });
                } catch ( Exception e ){
                    // A token failure fails the login.
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SingleSignOnServiceGooglePlus.this.activity.loginFailed();
                        }
                    });
                }
            }

        }).start();
    }

    private JSONObject getNormalizedUser(Person user){
        JSONObject normalizedUser = null;

        try {
            normalizedUser = new JSONObject();
            // Any exception here, such as a missing image, makes the method return null.
            normalizedUser.put("profile_image", user.getImage().getUrl());
            normalizedUser.put("name", user.getDisplayName());
            normalizedUser.put("id", user.getId());

        } catch ( Exception e ){
            e.printStackTrace();
            normalizedUser = null;
        }

        return normalizedUser;
    }

    private void userLoggedIn(Person user, String accessToken) {
        try {
            JSONObject authInfo = new JSONObject();
            authInfo.put("service", SERVICE_NAME);
            authInfo.put("access_token", accessToken);
            authInfo.put("id", user.getId());

            JSONObject normalizedUser = getNormalizedUser(user);

            // Relies on Person.toString() giving JSON text. If parsing throws, the login fails.
            JSONObject originalUser = new JSONObject(user.toString());
            userLoggedIn(authInfo, normalizedUser, originalUser);
        }catch (Exception e){
            e.printStackTrace();
            activity.loginFailed();
        }
    }
}

package com.norrerix.clinicalsense.helper;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

//This class is responsible for managing the Google Cloud Message
public class GCMHelper {
    public static final String PROPERTY_REG_ID = "registration_id";
    static final String TAG = "ClinicalSense";
    private static final String PREFERENCES = "GCM_SETTINGS";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private Context context;
    private GoogleCloudMessaging gcm;
    private String regid;

    public GCMHelper(Context context) {
        this.context = context;
    }

    /**
     * Registers only when no stored ID is valid for this app version; registration runs on its own
     * thread, so this returns at once.
     */
    public void registerNotifications() {
        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(context);
            regid = getRegistrationId(context);

            // Empty both when nothing is stored and when the app version changed, so an update
            // forces a new registration.
            if (regid.isEmpty()) {
                registerInBackground();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     * Logs a message if the device is not supported.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Any result other than SUCCESS disables registration; only errors the user cannot recover
        // from are logged as unsupported.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    private void registerInBackground() {
        // GoogleCloudMessaging.register blocks on the network, so it is kept off the calling
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String msg;
                try {
                    // Falls back to getInstance if gcm has not been set.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(Config.GCM_SENDER_ID);
                    msg = "Device registered";

                    Log.i(TAG, msg);
                    // setGCM marks the settings unsynced, so the next syncData posts the new
                    // token. If register throws, nothing is stored and the next call registers
                    // again.
                    SettingsHelper.getSharedInstace().setGCM(regid);
                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regid);
                } catch (Exception ex) {
                    //Only log the error
                    Log.i(TAG, "Error :" + ex.getMessage());
                }
            }
        }).start();
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context applicationContext
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // The version code is saved with the ID so getRegistrationId can spot an update.
        int appVersion = Utils.getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);

        PrefsHelper.putString(context, PREFERENCES, PROPERTY_REG_ID, regId);
        PrefsHelper.putInt(context, PREFERENCES, PROPERTY_APP_VERSION, appVersion);
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p/>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId(Context context) {
        String registrationId = PrefsHelper.getString(context, PREFERENCES, PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = PrefsHelper.getInt(context, PREFERENCES, PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = Utils.getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }
}

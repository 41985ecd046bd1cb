package com.norrerix.clinicalsense.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.norrerix.clinicalsense.ClinicalSenseApp;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

//This class handles all the settings of the user, managing the following
// preferences: profession, specialty, email and notifications preferences.
public class SettingsHelper {
    /**
     * syncData posts every entry of this file, so any key stored here is sent to the server.
     */
    public static final String PREFERENCES = "profile_settings";

    //Singleton pattern to make this global and static
    private static SettingsHelper sharedInstance = null;
    /**
     * Same file that the PrefsHelper calls below read and write by name.
     */
    private SharedPreferences mPrefs;
    private Context context;

    //Return the shared instance
    public static SettingsHelper getSharedInstace() {
        // Created lazily with the application context on the first call.
        if (sharedInstance == null) {
            sharedInstance = new SettingsHelper(ClinicalSenseApp.getAppContext());
        }

        return sharedInstance;
    }

    public SettingsHelper(Context c) {
        mPrefs = c.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        context = c;
    }

    //Check if the user provides his settings
    public boolean isSettingsSaved() {
        return PrefsHelper.getBoolean(context, PREFERENCES, "settings_saved", false);
    }

    //Returns the user type (profession)
    public String getUserType() {
        return PrefsHelper.getString(context, PREFERENCES, "user_type", "");
    }

    //returns the preferred specialty
    public String getUserSpecialty() {
        return PrefsHelper.getString(context, PREFERENCES, "user_specialty", "");
    }

    //returns the users email
    public String getEmail() {
        return PrefsHelper.getString(context, PREFERENCES, "email", "");
    }

    //Returns the keywords for mopub advertisements
    public String getMoPubKeywords(String case_id, String case_lang) {
        // Empty or null values are left out. Example: profession "a", no specialty, case "12",
        // language "en" gives "profession:a,scenario_id:12,case_lang:en". With no values the
        // result is "".
        List<String> keywordList = new ArrayList<>();

        //Add profession to the keywords
        String profession_key = PrefsHelper.getString(context, PREFERENCES, "user_type_key", "");

        if (!profession_key.isEmpty()) {
            keywordList.add("profession:" + profession_key);
        }

        //Add specialty to the keywords
        String specialty_key = PrefsHelper.getString(context, PREFERENCES, "user_specialty_key", "");

        if (!specialty_key.isEmpty()) {
            keywordList.add("specialty:" + specialty_key);
        }

        //Add the scenario id
        if (case_id != null && !case_id.isEmpty())
            keywordList.add("scenario_id:" + case_id);

        //Add the case language
        if (case_lang != null && !case_lang.isEmpty())
            keywordList.add("case_lang:" + case_lang);

        return TextUtils.join(",", keywordList);
    }

    //We need a unique Id per mobile phone for the community. The id is generated
    // randomly just the first time it is requested and stored
    // for later use only. We use a UUID for this, with the
    // generated id as android_<uuid>
    public String getUserID() {
        // The ID is generated on the first call and stored, so later calls return the same value
        // until the preferences are cleared.
        String user_id;

        //Check if we have the uuid in the shared pref.
        if (!PrefsHelper.contains(context, PREFERENCES, "user_id")) {
            //Generate a UUID
            UUID uuid = UUID.randomUUID();
            user_id = "android_" + uuid.toString();

            //Store the uuid
            PrefsHelper.putString(context, PREFERENCES, "user_id", user_id);
        } else {
            user_id = mPrefs.getString("user_id", "android_default_user_id");
        }

        return user_id;
    }

    //Set the google cloud gcm for push notifications
    public void setGCM(String regID) {
        //Mark that data is not synced
        PrefsHelper.putBoolean(context, PREFERENCES, "synced", false);

        //Set the new gcm id
        PrefsHelper.putString(context, PREFERENCES, "gcm_token", regID);
    }

    //Tries to synchronise the settings on the server
    public void syncData() {
        //If data is already synced just quit
        if (PrefsHelper.getBoolean(context, PREFERENCES, "synced", true))
            return;

        //The data is not synced. Get all the preferences, build the
        // request and post the request to the server for syncing.
        Map<String, ?> keys = mPrefs.getAll();

        // "synced" defaults to true, so posting only happens after something such as setGCM stored
        // false.
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();  //post parameters

        //Add the preferences as post parameters
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            // Values are sent as their toString(), including the "synced" flag itself.
            postParameters.add(new BasicNameValuePair(entry.getKey(), entry.getValue().toString()));
        }

        //Add also to the post extra device information
        postParameters.add(new BasicNameValuePair("device_model", Build.MODEL));
        postParameters.add(new BasicNameValuePair("device_os_name", "android"));
        postParameters.add(new BasicNameValuePair("device_os_codename", Build.VERSION.CODENAME));
        postParameters.add(new BasicNameValuePair("device_os_version", Build.VERSION.RELEASE));
        // Device fields are added after the stored keys, so the list holds both.
        postParameters.add(new BasicNameValuePair("version", Utils.getVersionName()));

        //Send the post request to the server
        NetworkHelper networkHelper = new NetworkHelper();

        try {
            URL url = new URL(Config.SETTINGS_SYNC_URL);
            // Only an exact "Ok" marks the data synced; any other reply or an exception leaves it
            // false, so the next call tries again.
            String result = networkHelper.sendPost(url, postParameters).toString();

            //If the data was synced change the parameters
            if (result.equals("Ok")) {
                PrefsHelper.putBoolean(context, PREFERENCES, "synced", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

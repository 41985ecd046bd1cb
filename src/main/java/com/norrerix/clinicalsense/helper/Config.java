package com.norrerix.clinicalsense.helper;

/**
 * File names, server URLs and keys. Every URL is built on one server base, read from the
 * "clinicalsense.server" setting (a system property), by default the app server on this machine.
 */
public class Config {
    public static final String SERVER = System.getProperty("clinicalsense.server", "http://localhost:8089");

    public static final String STORIES_FILE = "stories.json";
    public static final String ANALYTICS_FILE = "analytics.json";

    public static final String STORIES_URL = SERVER + "/api/stories";
    public static final String MESSAGES_URL = SERVER + "/api/messages";
    public static final String OTHER_APPS_URL = SERVER + "/api/other_apps";
    public static final String ANALYTICS_URL = SERVER + "/api/analytics";
    public static final String SETTINGS_SYNC_URL = SERVER + "/api/settings";
    public static final String COMMENTS_SAVE_USER_URL = SERVER + "/api/comments/save_user";
    public static final String COMMENTS_LIST_URL = SERVER + "/api/comments/list";
    public static final String COMMENTS_ADD_URL = SERVER + "/api/comments/add";
    public static final String COMMENTS_DELETE_URL = SERVER + "/api/comments/delete";

    // Stories played before the menu asks for the profile.
    public static final int SHOW_PROFILE_STORIES = 2;

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String MOPUB_KEY_PHONE = "YOUR_MOPUB_PHONE_AD_UNIT_ID";
    public static final String MOPUB_KEY_TABLET = "YOUR_MOPUB_TABLET_AD_UNIT_ID";
}

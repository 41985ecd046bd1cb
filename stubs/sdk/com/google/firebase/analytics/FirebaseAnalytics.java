/*
 * Stand-in for Firebase Analytics: there is no Firebase here, so each event is written to the log.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public static class Event {
        public static final String APP_OPEN = "app_open";
    }

    public static class Param {
        public static final String ITEM_ID = "item_id";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Logs just the name and item_id; other parameters are ignored rather than sent to Firebase.
     */
    public void logEvent(String name, Bundle params) {
        String itemId = params == null ? null : params.getString(Param.ITEM_ID);
        Log.i(TAG, "event " + name + (itemId == null ? "" : " item_id=" + itemId));
    }
}

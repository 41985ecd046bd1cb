package com.admarvel.android.ads.internal.util;

import android.util.Log;

/**
 * Stand-in for AdMarvel's logger: writes to the Android log.
 */
public class Logging {

    public static void log(String message) {
        Log.d("AdMarvel", message);
    }
}

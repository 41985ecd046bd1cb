/*
 * Stand-in for AdMarvel's logger: writes to the Android log.
 */
package com.admarvel.android.ads.internal.util;

import android.util.Log;

public class Logging {

    public static void log(String message) {
        Log.d("AdMarvel", message);
    }
}

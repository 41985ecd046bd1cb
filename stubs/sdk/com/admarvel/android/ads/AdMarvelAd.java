/*
 * Stand-in for an AdMarvel ad: there is no ad server here, so a custom event's pixel is logged.
 */
package com.admarvel.android.ads;

import android.content.Context;
import android.util.Log;

public class AdMarvelAd {

    public void firePixelOfCustomAdEvents(String event, Context context, String extra) {
        Log.i("AdMarvel", "pixel " + event);
    }
}

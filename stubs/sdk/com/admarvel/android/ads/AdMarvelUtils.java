/*
 * Stand-in for AdMarvel's SDK entry points and codes.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

public class AdMarvelUtils {

    public enum ErrorReason {
        NO_AD_FOUND,
        INTERNAL_ERROR
    }

    public enum AdMarvelVideoEvents {
        START,
        COMPLETE
    }

    public static void initialize(Activity activity, Map<?, ?> partnerIds) {
        Log.i("AdMarvel", "initialized");
    }

    /**
     * 205 is the code of a request that no ad filled.
     */
    public static ErrorReason getErrorReason(int errorCode) {
        return errorCode == 205 ? ErrorReason.NO_AD_FOUND : ErrorReason.INTERNAL_ERROR;
    }
}

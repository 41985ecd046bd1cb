/*
 * Stand-in for AdMarvel's AdColony adapter: the settings that its native-ad listener reads and
 * the native view that the listener hands back.
 */
package com.admarvel.android.admarveladcolonyadapter;

import com.adcolony.sdk.AdColonyNativeAdView;

public class AdMarvelAdColonyAdapter {
    public String mutedSetting;
    public String volumeSetting;
    public AdColonyNativeAdView nativeAdView;
}

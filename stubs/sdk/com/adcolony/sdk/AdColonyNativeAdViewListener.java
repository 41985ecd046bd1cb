/*
 * Stand-in for AdColony's native ad listener: told how a native ad request and its ad went.
 */
package com.adcolony.sdk;

public abstract class AdColonyNativeAdViewListener {

    public abstract void onRequestFilled(AdColonyNativeAdView ad);

    public abstract void onRequestNotFilled(AdColonyZone zone);

    public void onClicked(AdColonyNativeAdView ad) {
    }

    public void onClosed(AdColonyNativeAdView ad) {
    }

    public void onOpened(AdColonyNativeAdView ad) {
    }

    public void onLeftApplication(AdColonyNativeAdView ad) {
    }

    public void onIAPEvent(AdColonyNativeAdView ad, String productId, int engagementType) {
    }

    public void onMuted(AdColonyNativeAdView ad) {
    }

    public void onUnmuted(AdColonyNativeAdView ad) {
    }

    public void onNativeVideoStarted(AdColonyNativeAdView ad) {
    }

    public void onNativeVideoFinished(AdColonyNativeAdView ad) {
    }
}

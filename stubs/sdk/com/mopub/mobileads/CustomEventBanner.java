/*
 * Stand-in for MoPub's custom event banner: the base that MoPub loads a mediated banner through.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;

import java.util.Map;

public abstract class CustomEventBanner {

    /** MoPub's side of a custom event: told how the banner went. */
    public interface CustomEventBannerListener {
        void onBannerLoaded(View bannerView);

        void onBannerFailed(MoPubErrorCode errorCode);

        void onBannerClicked();
    }

    protected abstract void loadBanner(Context context, CustomEventBannerListener customEventBannerListener,
            Map<String, Object> localExtras, Map<String, String> serverExtras);

    protected abstract void onInvalidate();
}

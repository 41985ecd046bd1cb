/*
 * Stand-in for a DFP banner view. There is no ad network here: loadAd logs the request, shows an
 * empty banner and reports it loaded on the main thread.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

import java.util.Arrays;
import java.util.TreeMap;

public class PublisherAdView extends FrameLayout {
    private static final String TAG = "PublisherAdView";

    private AdSize[] adSizes;
    private String adUnitId;
    private AdListener adListener;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public AdSize getAdSize() {
        return adSizes == null ? null : adSizes[0];
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Unlike the library, which fetches an ad and throws if the unit id or size is unset, this
     * stub only logs and always reports a load.
     */
    public void loadAd(PublisherAdRequest request) {
        TreeMap<String, String> targeting = new TreeMap<String, String>();
        for (String key : request.getCustomTargeting().keySet()) {
            targeting.put(key, request.getCustomTargeting().getString(key));
        }
        Log.i(TAG, "request unit=" + adUnitId + " sizes=" + Arrays.toString(adSizes) + " targeting=" + targeting);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null)
                    adListener.onAdLoaded();
            }
        });
    }

    public void destroy() {
        adListener = null;
    }
}

/*
 * Stand-in for AdMarvel's banner view. There is no ad network here: requestNewAd logs the request,
 * shows an empty banner and reports it received on the main thread.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.Map;

public class AdMarvelView extends FrameLayout {

    /** Told how the banner went. */
    public interface AdMarvelViewListener {
        void onRequestAd(AdMarvelView view);

        void onReceiveAd(AdMarvelView view);

        void onFailedToReceiveAd(AdMarvelView view, int errorCode, AdMarvelUtils.ErrorReason reason);

        void onClickAd(AdMarvelView view, String landingUrl);

        void onExpand(AdMarvelView view);

        void onClose(AdMarvelView view);
    }

    private AdMarvelViewListener listener;

    public AdMarvelView(Context context, AdSize adSize) {
        super(context);
    }

    public void setListener(AdMarvelViewListener listener) {
        this.listener = listener;
    }

    public void setDisableAnimation(boolean disable) {
    }

    public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId, Activity activity) {
        Log.i("AdMarvel", "request partner=" + partnerId + " site=" + siteId + " targeting=" + targetParams);
        if (listener != null)
            listener.onRequestAd(this);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onReceiveAd(AdMarvelView.this);
            }
        });
    }
}

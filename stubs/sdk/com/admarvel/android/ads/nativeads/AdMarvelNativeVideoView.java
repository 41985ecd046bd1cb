/*
 * Stand-in for a native ad's video view: it holds the view that plays the adapter's video.
 */
package com.admarvel.android.ads.nativeads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class AdMarvelNativeVideoView extends FrameLayout {

    public AdMarvelNativeVideoView(Context context, AdMarvelNativeAd nativeAd) {
        super(context);
    }

    public void setNativeVideoView(View view) {
    }
}

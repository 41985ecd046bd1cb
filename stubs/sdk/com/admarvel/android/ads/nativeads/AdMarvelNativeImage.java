/*
 * Stand-in for a native ad's image.
 */
package com.admarvel.android.ads.nativeads;

import android.graphics.drawable.Drawable;

public class AdMarvelNativeImage {
    private Drawable drawable;

    public void setDrawableResource(Drawable drawable) {
        this.drawable = drawable;
    }
}

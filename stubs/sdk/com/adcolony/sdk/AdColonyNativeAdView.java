/*
 * Stand-in for AdColony's native ad view: an empty view that carries the ad's texts, icon and
 * engagement button as the network filled them.
 */
package com.adcolony.sdk;

import android.content.Context;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Holds the given texts and a blank icon; with no video here, mute and volume are only stored,
 * whereas AdColony's view applies them to its playing ad.
 */
public class AdColonyNativeAdView extends FrameLayout {
    private final String title;
    private final String description;
    private final String advertiserName;
    private final ImageView icon;
    private final Button engagementButton;
    private boolean muted;
    private float volume = 1f;

    public AdColonyNativeAdView(Context context, String title, String description, String advertiserName,
            String engagementText) {
        super(context);
        this.title = title;
        this.description = description;
        this.advertiserName = advertiserName;
        this.icon = new ImageView(context);
        if (engagementText != null) {
            engagementButton = new Button(context);
            engagementButton.setText(engagementText);
        } else {
            engagementButton = null;
        }
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAdvertiserName() {
        return advertiserName;
    }

    public ImageView getIcon() {
        return icon;
    }

    public boolean isEngagementEnabled() {
        return engagementButton != null;
    }

    public Button getEngagementButton() {
        return engagementButton;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }
}

/*
 * MoPub custom event that loads a Google Ad Manager banner and relays its load, open and failure
 * events to MoPub's banner listener. loadBanner needs an Activity context and fails at once
 * otherwise. The ad size depends on whether the server extras contain a "banner" key, and the ad
 * unit comes from "site_id". When settings have been saved, profession and specialty words from
 * preferences become custom targeting pairs. Any exception during setup is reported to MoPub as a
 * failure, and onInvalidate destroys the view.
 */
package com.norrerix.clinicalsense.helper.ui;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.norrerix.clinicalsense.helper.PrefsHelper;
import com.norrerix.clinicalsense.helper.SettingsHelper;
import com.mopub.mobileads.CustomEventBanner;

import java.util.Map;

public class EHSBanner extends CustomEventBanner {
	
	private PublisherAdView adView;
	/**
	 * This listener is stored before any other step so that every failure path below can report
	 * through it.
	 */
	private CustomEventBannerListener mBannerListener;

	public EHSBanner() {}
	
	@Override
	protected void loadBanner(Context context, CustomEventBannerListener customEventBannerListener,
			Map<String, Object> localExtras, Map<String, String> serverExtras) {
		
		mBannerListener = customEventBannerListener;
		
		Activity activity = null;
		if (context instanceof Activity) {
			activity = (Activity)context;
		}
		
		if (activity == null) {
			// A null error code is passed, and no ad view is created in this case.
			mBannerListener.onBannerFailed(null);
	        return;
		}
		
		try {
        	adView = new PublisherAdView(activity);
        	// Only the key's presence matters, not its value. Without it, a leaderboard is
        	// requested.
        	if (serverExtras.containsKey("banner")) {
        		adView.setAdSizes(AdSize.BANNER);
        	} else {
        		adView.setAdSizes(AdSize.LEADERBOARD);
        	}
    		adView.setAdUnitId(serverExtras.get("site_id"));
    		
    		adView.setAdListener(new AdListener() {
    			@Override
    			public void onAdLoaded() {
    				super.onAdLoaded();
    				// The Google view itself is handed to MoPub for display.
    				mBannerListener.onBannerLoaded(adView);
    			}
    			
    			@Override
    			public void onAdOpened () {
    				super.onAdOpened();
    				// Opening the ad is reported to MoPub as a click.
    				mBannerListener.onBannerClicked();
    			}
    			
    			@Override
    			public void onAdFailedToLoad(int errorCode) {
    				super.onAdFailedToLoad(errorCode);
    				mBannerListener.onBannerFailed(null);
    			}
    			
    		});
        	
    		PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();
    		
    		SettingsHelper settingsHelper = SettingsHelper.getSharedInstace();
    		if (settingsHelper.isSettingsSaved()) {
    			
    			String profession = PrefsHelper.getString(context, SettingsHelper.PREFERENCES, "targeting_profession_ehs", "");
    			String[] profession_keys = {"iprof", "rprof"};
    			addTargetting(adRequestBuilder, profession_keys, profession);
    			
    			String specialty = PrefsHelper.getString(context, SettingsHelper.PREFERENCES, "targeting_specialty_ehs", "");
    			String[] specialty_keys = {"ims1", "ims2", "ims3", "rms1", "rss1"};
    			addTargetting(adRequestBuilder, specialty_keys, specialty);
    			
    		}
    		
    		PublisherAdRequest adRequest = adRequestBuilder.build();
            adView.loadAd(adRequest);
    		
        } catch (Exception e) {
        	e.printStackTrace();
        	mBannerListener.onBannerFailed(null);
        }
		
	}
	
	/**
	 * Splits the space-separated words and pairs the i-th word with the i-th key, stopping when
	 * either list runs out. For example, the specialty "a b c" gives ims1=a, ims2=b and ims3=c. A
	 * sixth specialty word, or a third profession word, is dropped, and an empty string adds
	 * nothing.
	 */
	private void addTargetting(PublisherAdRequest.Builder builder, String[] keys, String values) {
		if (!values.isEmpty()) {
			String[] list = values.split(" ");
			for (int i=0; i<list.length && keys.length > i; i++) {
        		builder.addCustomTargeting(keys[i], list[i]);
        	}
		}
	}

	@Override
	protected void onInvalidate() {
		// The view is null when loading failed before it was created.
		if (adView != null)
			adView.destroy();
	}

}

/*
 * MoPub custom event that loads an AdMarvel banner and acts as its listener, translating AdMarvel
 * callbacks into MoPub banner events. loadBanner needs an Activity context. It builds a view of
 * automatic height and, when settings are saved, one KEYWORDS string from the stored profession
 * and specialty. It then requests an ad with the partner and site ids from the server extras. Both
 * click and expand are reported as clicks. Every receive failure maps to NETWORK_NO_FILL.
 */
package com.norrerix.clinicalsense.helper.ui;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.AdSize;
import com.norrerix.clinicalsense.analytics.ClinicalSenseAnalytics;
import com.norrerix.clinicalsense.helper.PrefsHelper;
import com.norrerix.clinicalsense.helper.SettingsHelper;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.HashMap;
import java.util.Map;

public class MobileTheoryBanner extends CustomEventBanner implements
		AdMarvelView.AdMarvelViewListener {

	private AdMarvelView adMarvelView;
	private CustomEventBannerListener mBannerListener;

	@Override
	public void loadBanner(Context context, CustomEventBannerListener bannerlistener,
			Map<String, Object> localExtras, Map<String, String> serverExtras) {
		
		mBannerListener = bannerlistener;
		
		Activity activity = null;

		if (context instanceof Activity) {
			activity = (Activity) context;
		}

		if (activity == null) {
			mBannerListener.onBannerFailed(null);
			return;
		}
		
		try {
			adMarvelView = new AdMarvelView(context, AdSize.HEIGHT_AUTO);
			adMarvelView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			adMarvelView.setListener(this);
			adMarvelView.setDisableAnimation(true);

			// This map stays empty when no settings have been saved.
			Map<String, Object> mksettings = new HashMap<String, Object>();
			
			SettingsHelper settingsHelper = SettingsHelper.getSharedInstace();
    		if (settingsHelper.isSettingsSaved()) {
    			
    			String profession = PrefsHelper.getString(context, SettingsHelper.PREFERENCES, "targeting_profession_opera", "");
    			String specialty = PrefsHelper.getString(context, SettingsHelper.PREFERENCES, "targeting_specialty_opera", "");
    			
    			// A space is added only after a non-empty profession. So "nurse" with "cardiology"
    			// gives "nurse cardiology", an empty profession gives just the specialty, and both
    			// empty still stores an empty KEYWORDS value.
    			if (!profession.isEmpty()) {
    				profession += " ";
    			}
    			
    			profession += specialty;
    			
    			mksettings.put("KEYWORDS", profession);
    			
    		}
			
			// Both ids come straight from MoPub's server extras. A missing key passes null.
			adMarvelView.requestNewAd(mksettings, serverExtras.get("partner_id"),
					serverExtras.get("site_id"), activity);
		} catch (Exception e) {
        	e.printStackTrace();
        	mBannerListener.onBannerFailed(null);
        }
	}

	@Override
	public void onInvalidate() {
		// Only detaches the listener, so late AdMarvel callbacks no longer reach MoPub. A failed
		// load leaves no view.
		if (adMarvelView != null)
			adMarvelView.setListener(null);
	}

	@Override
	public void onClickAd(AdMarvelView view, String landingUrl) {
		mBannerListener.onBannerClicked();
	}

	@Override
	public void onClose(AdMarvelView view) {

	}

	@Override
	public void onExpand(AdMarvelView view) {
		// Expansion is also counted as a click by MoPub.
		mBannerListener.onBannerClicked();
	}

	@Override
	public void onFailedToReceiveAd(AdMarvelView view, int errorCode,
			AdMarvelUtils.ErrorReason reason) {
		// The AdMarvel error code and reason are discarded.
		mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
	}

	@Override
	public void onReceiveAd(AdMarvelView view) {
		// The impression is recorded before MoPub is told the ad loaded.
		ClinicalSenseAnalytics.trackAdImpression("MobileTheory");
		mBannerListener.onBannerLoaded(view);
	}

	@Override
	public void onRequestAd(AdMarvelView view) {

	}

}

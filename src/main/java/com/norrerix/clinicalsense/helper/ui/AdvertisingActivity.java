/*
 * Abstract base activity that sets up a MoPub banner when created and destroys it with the
 * activity. onCreate reads the story id and language from the launching intent, turns them into ad
 * keywords through SettingsHelper, and picks the phone or tablet ad unit from the ad width. It
 * then records the request in analytics and loads the ad.
 */
package com.norrerix.clinicalsense.helper.ui;

import android.app.Activity;
import android.os.Bundle;

import com.norrerix.clinicalsense.R;
import com.norrerix.clinicalsense.analytics.ClinicalSenseAnalytics;
import com.norrerix.clinicalsense.helper.Config;
import com.norrerix.clinicalsense.helper.SettingsHelper;
import com.norrerix.clinicalsense.helper.StoryManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public abstract class AdvertisingActivity extends Activity implements MoPubView.BannerAdListener {

	private MoPubView mAdView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SettingsHelper settingsHelper = new SettingsHelper(this);
		
		// This only finds the view if the subclass set a layout holding R.id.adview before this
		// onCreate ran.
		mAdView = (MoPubView)findViewById(R.id.adview);
		
		// The intent must carry extras, because getExtras() is dereferenced directly.
		String storyID = getIntent().getExtras().getString(StoryManager.INTENT_EXTRA_STORY_ID);
		String storyLang = getIntent().getExtras().getString(StoryManager.INTENT_EXTRA_STORY_LANG);
		
		String keywords = settingsHelper.getMoPubKeywords(storyID, storyLang);
		mAdView.setKeywords(keywords);
		mAdView.setBannerAdListener(this);
		// Check display ad size in dp
		int adWidth = (int)(getResources().getDimension(R.dimen.ad_width) / getResources().getDisplayMetrics().density);
		// getDimension returns pixels, so dividing by density gives dp. For example, 1092 px at
		// density 1.5 gives 728 dp, which selects the tablet unit.
		if (adWidth < 728)
			mAdView.setAdUnitId(Config.MOPUB_KEY_PHONE);
		else
			mAdView.setAdUnitId(Config.MOPUB_KEY_TABLET);
		ClinicalSenseAnalytics.trackAdRequest();
		mAdView.loadAd();
	}
	
	@Override
	public void onDestroy() {
		// The banner is destroyed before the activity finishes tearing down.
		mAdView.destroy();
        super.onDestroy();
    }

	@Override
	public void onBannerClicked(MoPubView banner) {
		
	}

	@Override
	public void onBannerCollapsed(MoPubView banner) {
		
	}

	@Override
	public void onBannerExpanded(MoPubView banner) {
		
	}

	@Override
	public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
		// Failures are only counted; nothing retries the load here.
		ClinicalSenseAnalytics.trackAdFail();
	}

	@Override
	public void onBannerLoaded(MoPubView banner) {
		
	}

}

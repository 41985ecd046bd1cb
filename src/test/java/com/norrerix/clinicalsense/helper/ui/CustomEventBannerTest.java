/*
 * Loads the EHSBanner and MobileTheoryBanner custom events the way MoPub would, with a listener
 * that records each callback, and checks the ad requests they build from the saved profile. The
 * requests are read back from log lines under each ad library's tag, and the tests compare the
 * newest such line.
 */
package com.norrerix.clinicalsense.helper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;
import com.norrerix.clinicalsense.AppTestBase;
import com.norrerix.clinicalsense.DashboardActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * MoPub's part: it loads the custom events with the server extras of their line items.
 */
public class CustomEventBannerTest extends AppTestBase {

    /**
     * Callbacks in arrival order: the loaded view, "failed " followed by the error code, or
     * "clicked".
     */
    private final List<Object> told = new ArrayList<Object>();

    private final CustomEventBanner.CustomEventBannerListener mopub = new CustomEventBanner.CustomEventBannerListener() {
        @Override
        public void onBannerLoaded(View bannerView) {
            told.add(bannerView);
        }

        @Override
        public void onBannerFailed(MoPubErrorCode errorCode) {
            told.add("failed " + errorCode);
        }

        @Override
        public void onBannerClicked() {
            told.add("clicked");
        }
    };

    /**
     * Turns alternating key and value arguments into a map; an odd count throws on the missing
     * last value.
     */
    private static Map<String, String> extras(String... pairs) {
        Map<String, String> extras = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            extras.put(pairs[i], pairs[i + 1]);
        }
        return extras;
    }

    /**
     * Returns the newest message logged under the tag; an empty log throws.
     */
    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void ehsBannerTargetsTheSavedProfile() {
        saveProfile();
        DashboardActivity activity = startApp();
        // The banner extra selects the 320x50 size, and site_id becomes the ad unit.
        new EHSBanner().loadBanner(activity, mopub, new HashMap<String, Object>(), extras("site_id", "/1/ehs", "banner", "1"));
        waitFor(() -> !told.isEmpty());
        PublisherAdView banner = (PublisherAdView) told.get(0);
        assertEquals(AdSize.BANNER, banner.getAdSize());
        assertEquals("/1/ehs", banner.getAdUnitId());
        // Targeting keys come from the saved profile and are compared as one logged string.
        assertEquals("request unit=/1/ehs sizes=[BANNER 320x50] targeting={ims1=CARD, ims2=CARD_IC, ims3=CARD_EP, iprof=PHY, rms1=IM, rprof=GP, rss1=CARD}",
                lastLog("PublisherAdView"));

        told.clear();
        new EHSBanner().loadBanner(activity, mopub, new HashMap<String, Object>(), extras("site_id", "/1/ehs"));
        waitFor(() -> !told.isEmpty());
        // Without the banner extra the leaderboard size is used.
        assertEquals(AdSize.LEADERBOARD, ((PublisherAdView) told.get(0)).getAdSize());
    }

    @Test
    public void customEventsFailWithoutAnActivityAndEhsIsUntargetedWithoutProfile() {
        EHSBanner ehs = new EHSBanner();
        MobileTheoryBanner mobileTheory = new MobileTheoryBanner();
        ehs.loadBanner(RuntimeEnvironment.getApplication(), mopub, null, extras());
        mobileTheory.loadBanner(RuntimeEnvironment.getApplication(), mopub, null, extras());
        // Given the application instead of an activity, both events fail before returning, with no
        // error code.
        assertEquals(2, told.size());
        assertEquals("failed null", told.get(0));
        ehs.onInvalidate();
        // Invalidating banners that never loaded must not throw.
        mobileTheory.onInvalidate();

        told.clear();
        new EHSBanner().loadBanner(startApp(), mopub, null, extras("site_id", "/1/ehs"));
        waitFor(() -> !told.isEmpty());
        // Without a saved profile the request still goes out, with empty targeting.
        assertTrue(lastLog("PublisherAdView").endsWith("targeting={}"));
    }

    @Test
    public void mobileTheoryBannerSendsProfileKeywordsAndTracksTheImpression() {
        saveProfile();
        MobileTheoryBanner banner = new MobileTheoryBanner();
        banner.loadBanner(startApp(), mopub, null, extras("partner_id", "p1", "site_id", "s1"));
        // The request is logged before loadBanner returns, with profession and specialty joined
        // into one keyword string.
        assertEquals("request partner=p1 site=s1 targeting={KEYWORDS=physician_gp cardiology}", lastLog("AdMarvel"));
        waitFor(() -> !told.isEmpty());
        assertTrue(told.get(0) instanceof com.admarvel.android.ads.AdMarvelView);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(l -> l.msg.equals("event ad_impression item_id=MobileTheory")));

        // Error code 204 is reported to MoPub as no fill.
        banner.onFailedToReceiveAd(null, 204, null);
        assertEquals("failed NETWORK_NO_FILL", told.get(1));
    }
}

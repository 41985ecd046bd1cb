package com.admarvel.android.admarveladcolonyadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.adcolony.sdk.AdColonyNativeAdView;
import com.adcolony.sdk.AdColonyZone;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.internal.mediation.AdMarvelAdapterListener;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AdColony's part: it calls the listener that the AdMarvel adapter gave it.
 */
@RunWith(RobolectricTestRunner.class)
public class InternalAdColonyNativeAdListenerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> told = new ArrayList<Object>();

    private final AdMarvelAdapterListener admarvel = new AdMarvelAdapterListener() {
        public void onReceiveAd(View adView) { told.add(adView); }
        public void onReceiveNativeAd(AdMarvelNativeAd nativeAd) { told.add(nativeAd); }
        public void onFailedToReceiveAd(int errorCode, AdMarvelUtils.ErrorReason reason) { told.add(errorCode + " " + reason); }
        public void onClickAd(String landingUrl) { told.add("click"); }
        public void onClose() { told.add("close"); }
        public void onExpand() { told.add("expand"); }
        public void onAudioStart() { told.add("audio start"); }
        public void onAudioStop() { told.add("audio stop"); }
        public void onAdMarvelVideoEvent(AdMarvelUtils.AdMarvelVideoEvents event, Map<String, String> params) { told.add(event); }
    };

    private AdColonyNativeAdView filled(String engagement) {
        return new AdColonyNativeAdView(context, "Statin trial", "Read the results", "Heart Lab", engagement);
    }

    @Test
    public void filledNativeRequestFillsTheNativeAd() {
        AdMarvelAdColonyAdapter adapter = new AdMarvelAdColonyAdapter();
        adapter.mutedSetting = "TRUE";
        adapter.volumeSetting = "0.5";
        AdMarvelNativeAd nativeAd = new AdMarvelNativeAd();
        InternalAdColonyNativeAdListener listener = new InternalAdColonyNativeAdListener(admarvel, adapter, nativeAd, context);
        AdColonyNativeAdView view = filled("Learn more");
        listener.onRequestFilled(view);

        assertSame(nativeAd, told.get(0));
        assertEquals("Statin trial", nativeAd.getDisplayName());
        assertEquals("Read the results", nativeAd.getShortMessage());
        assertEquals("Heart Lab", nativeAd.getMetadatas().get("appPublisherName").getValue());
        assertEquals("Learn more", nativeAd.getCta().getTitle());
        assertSame(view, adapter.nativeAdView);
        assertTrue(view.isMuted());
        assertEquals(0.5f, view.getVolume(), 0f);

        listener.onMuted(view);
        listener.onNativeVideoFinished(view);
        assertEquals("audio stop", told.get(1));
        assertEquals(AdMarvelUtils.AdMarvelVideoEvents.COMPLETE, told.get(2));
    }

    @Test
    public void plainRequestHandsOverTheViewWithItsButton() {
        AdMarvelAdColonyAdapter adapter = new AdMarvelAdColonyAdapter();
        adapter.volumeSetting = "loud";
        InternalAdColonyNativeAdListener listener = new InternalAdColonyNativeAdListener(admarvel, adapter, context, new AdMarvelAd());
        AdColonyNativeAdView view = filled("Install");
        listener.onRequestFilled(view);

        LinearLayout layout = (LinearLayout) told.get(0);
        assertSame(view, layout.getChildAt(0));
        assertSame(view.getEngagementButton(), layout.getChildAt(1));
        assertEquals(1f, view.getVolume(), 0f);

        listener.onRequestFilled(filled(null));
        assertEquals(1, ((LinearLayout) told.get(1)).getChildCount());
    }

    @Test
    public void requestNotFilledReports205() {
        new InternalAdColonyNativeAdListener(admarvel, null, new AdMarvelNativeAd(), context)
                .onRequestNotFilled(new AdColonyZone("zone1"));
        assertEquals("205 NO_AD_FOUND", told.get(0));
    }
}

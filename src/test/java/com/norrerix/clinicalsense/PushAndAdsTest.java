/*
 * Checks the push registration token kept in the GCM_SETTINGS preferences and the MoPub banner on
 * the play screen. Startup stores the token together with the app version it was obtained for. A
 * stored version other than the current 1 makes the next start register again.
 */
package com.norrerix.clinicalsense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mopub.mobileads.MoPubView;
import com.norrerix.clinicalsense.helper.Config;
import com.norrerix.clinicalsense.helper.PrefsHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class PushAndAdsTest extends AppTestBase {

    /**
     * Empty string when no token has been stored yet.
     */
    private static String token() {
        return PrefsHelper.getString(RuntimeEnvironment.getApplication(), "GCM_SETTINGS", "registration_id", "");
    }

    @Test
    public void pushTokenIsStoredWithVersionAndMarksSettingsUnsynced() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With the server away, the analytics thread's sync can't mark the settings synced again.
        withServerAway(() -> {
            startApp();
            waitFor(() -> !token().isEmpty());
            assertEquals(1, PrefsHelper.getInt(app, "GCM_SETTINGS", "appVersion", 0));
            assertEquals(token(), PrefsHelper.getString(app, "profile_settings", "gcm_token", ""));
            assertFalse(PrefsHelper.getBoolean(app, "profile_settings", "synced", true));
        });
        String token = token();

        startApp();
        // A fixed pause gives any background registration time to run; the token must stay the
        // same because the version is unchanged.
        Thread.sleep(300);
        assertEquals(token, token());

        // Resetting the stored version to 0 makes the next start register again and store a new
        // token with version 1.
        PrefsHelper.putInt(app, "GCM_SETTINGS", "appVersion", 0);
        startApp();
        waitFor(() -> !token().equals(token));
        assertEquals(1, PrefsHelper.getInt(app, "GCM_SETTINGS", "appVersion", 0));
    }

    private static boolean logged(String tag, String message) {
        // True when any log line under the tag equals the message exactly.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void playBannerHasProfileAndStoryKeywordsAndItsFailureIsTracked() {
        saveProfile();
        PlayActivity play = playStory();
        MoPubView banner = play.findViewById(R.id.adview);
        // Keywords join the saved profile's profession and specialty with the story id and its
        // language.
        assertEquals("profession:gp,specialty:cardiology,scenario_id:1,case_lang:en", banner.getKeywords());
        assertEquals(Config.MOPUB_KEY_PHONE, banner.getAdUnitId());
        // The ad request is logged, and the load is expected to fail here, which is tracked as its
        // own event.
        waitFor(() -> logged("FirebaseAnalytics", "event ad_fail"));
        assertTrue(logged("FirebaseAnalytics", "event ad_request"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void wideScreenGetsTheTabletUnit() {
        PlayActivity play = playStory();
        assertEquals(Config.MOPUB_KEY_TABLET, ((MoPubView) play.findViewById(R.id.adview)).getAdUnitId());
    }
}

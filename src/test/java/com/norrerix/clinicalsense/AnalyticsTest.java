/*
 * Checks that analytics events reach the server and are then removed from the local analytics
 * file, and that they stay in that file while the server is stopped. Before each test the upload
 * interval is set to 1 through reflection, and it is set back to 15 after. Both tests poll with
 * waitFor, so they rely on that short interval and on the fresh shared instances that AppTestBase
 * sets up before each test.
 */
package com.norrerix.clinicalsense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norrerix.clinicalsense.analytics.CustomAnalytics;
import com.norrerix.clinicalsense.helper.Config;
import com.norrerix.clinicalsense.helper.FileHelper;
import com.norrerix.clinicalsense.helper.SettingsHelper;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class AnalyticsTest extends AppTestBase {

    private Field interval;

    /** Uploads every second instead of every 15, so the tests need not wait long. */
    @Before
    public void shortInterval() throws Exception {
        // getDeclaredField can reach the private field, but setInt needs setAccessible(true)
        // first; the null target works only because the field is static.
        interval = CustomAnalytics.class.getDeclaredField("UPLOAD_INTERVAL");
        interval.setAccessible(true);
        interval.setInt(null, 1);
    }

    @After
    public void usualInterval() throws Exception {
        // JUnit runs @After even when the test fails, so later tests that use the loaded class
        // still see 15.
        interval.setInt(null, 15);
    }

    /**
     * Only the first posted event with this device's user ID and this event name is checked: it
     * counts only if it has a 40-character lowercase hex key and a sent_time field.
     */
    private static boolean serverHas(String event) {
        String user = SettingsHelper.getSharedInstace().getUserID();
        for (JSONObject posted : server.analyticsEvents()) {
            if (posted.optString("user_id").equals(user) && posted.optString("event").equals(event))
                return posted.optString("key").matches("[0-9a-f]{40}") && posted.has("sent_time");
        }
        return false;
    }

    /**
     * Returns -1 when the file can't be read or parses to null, so a missing file never satisfies
     * a wait for 0 or 1 events.
     */
    private static int eventsInFile() {
        try {
            JSONArray kept = new FileHelper(RuntimeEnvironment.getApplication()).readJSONArray(Config.ANALYTICS_FILE);
            return kept == null ? -1 : kept.length();
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void eventsArePostedWithTheirKeyAndDroppedWhenCounted() {
        startApp();
        // Both conditions are needed: the server must have the event and the file must be empty,
        // which shows that a sent event is dropped.
        waitFor(() -> serverHas("start") && eventsInFile() == 0);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("event app_open")));
    }

    @Test
    public void eventsWaitInTheFileWhileTheServerIsAway() throws Exception {
        withServerAway(() -> {
            startApp();
            // With the server stopped, the start event can only be kept locally, so exactly one
            // stored entry is expected.
            waitFor(() -> eventsInFile() == 1);
        });
        waitFor(() -> serverHas("start") && eventsInFile() == 0);
        // Counting by user ID shows that the kept event was posted exactly once after the server
        // came back.
        assertEquals(1, server.analyticsEvents().stream()
                .filter(e -> e.optString("user_id").equals(SettingsHelper.getSharedInstace().getUserID())).count());
    }
}

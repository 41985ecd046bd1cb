/*
 * Checks the relative-age text from Utils.dateAgo and how SettingsHelper builds ad keywords when
 * values are missing.
 */
package com.norrerix.clinicalsense.helper;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import com.norrerix.clinicalsense.AppTestBase;

import org.junit.Test;

public class UtilsTest extends AppTestBase {

    private static String ago(long days, long extraHours) {
        // Goes back from now by days times 24 plus the extra hours, converted to milliseconds.
        return Utils.dateAgo(new Date(System.currentTimeMillis() - (days * 24 + extraHours) * 3600 * 1000L));
    }

    @Test
    public void ageRoundsToDaysWeeksMonthsAndYears() {
        // Days round down, so 23 hours reads as today and 47 hours as one day. Larger units round
        // to nearest: 10 days is 1.43 weeks and 11 days 1.57, and 547 days is just under 1.5 years
        // while 548 is just over.
        assertEquals("Today", ago(0, 23));
        assertEquals("1 day ago", ago(1, 23));
        assertEquals("6 days ago", ago(6, 0));
        assertEquals("1 week ago", ago(10, 0));
        assertEquals("2 weeks ago", ago(11, 0));
        assertEquals("1 month ago", ago(45, 0));
        assertEquals("2 months ago", ago(46, 0));
        assertEquals("1 year ago", ago(547, 0));
        assertEquals("2 years ago", ago(548, 0));
    }

    @Test
    public void keywordsLeaveOutWhatIsMissing() {
        SettingsHelper settings = SettingsHelper.getSharedInstace();
        // A null or empty value drops its pair from the keyword string.
        assertEquals("", settings.getMoPubKeywords(null, ""));
        assertEquals("scenario_id:7", settings.getMoPubKeywords("7", null));
    }
}

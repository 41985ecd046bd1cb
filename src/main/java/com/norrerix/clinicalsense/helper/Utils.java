/*
 * Static helpers for display metrics, relative date text, SHA-1 hex digests, app version lookup,
 * JSON flattening and an invite share sheet. Thumbnail sizes come from fixed tables keyed by
 * "WIDTHxHEIGHT" strings. The key is chosen by FirstTimeRunHelper.getBestMatchingResolution. Most
 * helpers read resources or display data from the application context instead of taking a Context
 * argument.
 */
package com.norrerix.clinicalsense.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.DisplayMetrics;

import com.norrerix.clinicalsense.ClinicalSenseApp;
import com.norrerix.clinicalsense.R;
import com.norrerix.clinicalsense.analytics.ClinicalSenseAnalytics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Utils {
    
    /**
     * Keys use the same "widthxheight" form that getResolution builds; both tables hold the same
     * six keys.
     */
    private static final HashMap<String, Integer> defaultThumbnailWidths;
    private static final HashMap<String, Integer> defaultThumbnailHeights;

    static {
        defaultThumbnailWidths = new HashMap<String, Integer>(6);
        defaultThumbnailHeights = new HashMap<String, Integer>(6);
        defaultThumbnailWidths.put("2048x1352", 600);
        defaultThumbnailHeights.put("2048x1352", 460);
        defaultThumbnailWidths.put("1136x540", 440);
        defaultThumbnailHeights.put("1136x540", 224);
        defaultThumbnailWidths.put("960x540", 440);
        defaultThumbnailHeights.put("960x540", 224);
        defaultThumbnailWidths.put("1024x600", 600);
        defaultThumbnailHeights.put("1024x600", 460);
        defaultThumbnailWidths.put("1280x768", 600);
        defaultThumbnailHeights.put("1280x768", 460);
        defaultThumbnailWidths.put("1920x1152", 600);
        defaultThumbnailHeights.put("1920x1152", 460);
    }

    public static int getDefaultThumbnailWidth() {
        return defaultThumbnailWidths.get(FirstTimeRunHelper.getBestMatchingResolution());
    }

    public static int getDefaultThumbnailHeight() {
        return defaultThumbnailHeights.get(FirstTimeRunHelper.getBestMatchingResolution());
    }

    /**
     * Days are whole 24-hour periods, truncated. A date in the future gives a negative count,
     * which takes the days branch.
     */
    public static String dateAgo(Date caseDate) {
        Date today = new Date();
        long dateDiff = (today.getTime() - caseDate.getTime()) / (1000 * 60 * 60 * 24);

        Context context = ClinicalSenseApp.getAppContext();
        String type;
        long count;

        if (dateDiff == 0) {
            return context.getString(R.string.today);
        } else  if (dateDiff < 7) {
            count = dateDiff;
            if (count > 1) {
                type = context.getString(R.string.days);
            } else {
                type = context.getString(R.string.day);
            }
        } else if (dateDiff < 30) {
            // Rounds to the nearest week: 10 days is 1 rem 3, so 1 week; 11 days is 1 rem 4, so 2
            // weeks.
            count = (dateDiff / 7) + (dateDiff % 7 > 3 ? 1 : 0);
            if (count > 1) {
                type = context.getString(R.string.weeks);
            } else {
                type = context.getString(R.string.week);
            }
        } else if (dateDiff < 365){
            // Rounds up when the remainder exceeds 15: 45 days gives 1 month and 46 days gives 2.
            count = (dateDiff / 30) + (dateDiff % 30 > 15 ? 1 : 0);
            if (count > 1) {
                type = context.getString(R.string.months);
            } else {
                type = context.getString(R.string.month);
            }
        } else {
            // 547 days gives 1 year (remainder 182) and 548 gives 2.
            count = (dateDiff / 365) + (dateDiff % 365 > 182 ? 1 : 0);
            if (count > 1){
                type = context.getString(R.string.years);
            } else {
                type = context.getString(R.string.year);
            }
        }

        // The format string is expected to take the number first and the unit word second.
        return String.format(context.getString(R.string.ago_format),
                count, type);
    }
    
    /**
     * Returns 40 lowercase hex characters, or an empty string if SHA-1 is unavailable. Input bytes
     * use the platform default charset.
     */
    public static String sha1(String s) {
        String sha1 = "";
        try {
            MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
            mDigest.update(s.getBytes());
            byte[] messageDigest = mDigest.digest();
            StringBuffer hexString = new StringBuffer();
            for(int i = 0; i < messageDigest.length; i ++) {
                // 0x100 keeps a leading zero so every byte yields two hex digits
                hexString.append(Integer.toHexString(0xFF & messageDigest[i] | 0x100).substring(1));
            }
            sha1 = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return sha1;
    }
    
    @SuppressWarnings("deprecation")
    public static String getResolution() {
    	DisplayMetrics metrics = ClinicalSenseApp.getAppContext().getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    @SuppressWarnings("deprecation")
    public static int getWidth() {
        DisplayMetrics metrics = ClinicalSenseApp.getAppContext().getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    @SuppressWarnings("deprecation")
    public static int getHeight() {
        DisplayMetrics metrics = ClinicalSenseApp.getAppContext().getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * Any lookup failure is rethrown unchecked, so callers get either a code or an exception.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns "UNKNOWN" when the package lookup fails.
     */
    public static String getVersionName() {
        String versionName = "UNKNOWN";
        try {
            PackageInfo pInfo = ClinicalSenseApp.getAppContext().getPackageManager()
                    .getPackageInfo(ClinicalSenseApp.getAppContext().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }
    
    /**
     * Only top-level keys are copied; values come from getString, and any exception reaches the
     * caller.
     */
    public static Map<String, String> jsonObjectToMap(JSONObject jsonObject) throws Exception {
		Map<String, String> jsonMap = new HashMap<String, String>();
		
		Iterator<?> keys = jsonObject.keys();
		while(keys.hasNext()) {
			String key = (String) keys.next();				
			jsonMap.put(key, jsonObject.getString(key));
		}				
		return jsonMap;		
    }

    /**
     * Opens a chooser for a plain-text share with the invite subject and body. The analytics event
     * is recorded once the chooser is started, whether or not anything is sent.
     */
    public static void inviteFriends(Context context) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                context.getResources().getString(R.string.invite_subject));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                context.getResources().getString(R.string.invite_body));
        context.startActivity(Intent.createChooser(emailIntent,
                context.getResources().getString(R.string.invite_friends)));
        ClinicalSenseAnalytics.trackInvite();
    }

}

/*
 * Sends each app event to two sinks: the CustomAnalytics queue, which batches and uploads events,
 * and Firebase Analytics through the static instance on DashboardActivity. Story events send the
 * story id under storyID to the queue and under Firebase's ITEM_ID parameter. App start, invite,
 * ad request and ad failure send no extra data. App start maps to Firebase's own APP_OPEN event,
 * while every other method reuses its custom event name for Firebase.
 */
package com.norrerix.clinicalsense.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.norrerix.clinicalsense.DashboardActivity;

import java.util.HashMap;
import java.util.Map;

public class ClinicalSenseAnalytics {
    private static final String START_APPLICATION = "start";
    private static final String PLAY_STORY = "play";
    private static final String FINISH_STORY = "finish";
    private static final String DOWNLOAD_STORY = "download";
    private static final String VIEW_COMMENTS = "view_comments";
    private static final String DOWNLOAD_ERROR = "download_error";
    private static final String INVITE_FRIENDS = "invite";
    private static final String AD_IMPRESSION = "ad_impression";
    private static final String AD_REQUEST = "ad_request";
    private static final String AD_FAIL = "ad_fail";

   public static void trackAppStart() {
       CustomAnalytics.getSharedInstace().track(START_APPLICATION, null);
       trackFirebase(FirebaseAnalytics.Event.APP_OPEN, null);
    }

    /**
     * Wraps the story id in a one-entry map. CustomAnalytics.track then adds the user, time, event
     * name and hash fields.
     */
    private static void trackSimple(String event, String storyID) {
        Map<String, String> data = new HashMap<>();
        data.put("storyID", storyID);
        CustomAnalytics.getSharedInstace().track(event, data);
    }

    /**
     * Only a non-empty id becomes ITEM_ID; otherwise an empty bundle is logged.
     * DashboardActivity.firebaseAnalytics must be set before any track call, because it is used
     * without a null check.
     */
    private static void trackFirebase(String event, String storyId) {
        Bundle bundle = new Bundle();
        if (storyId != null && !storyId.isEmpty())
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, storyId);
        DashboardActivity.firebaseAnalytics.logEvent(event, bundle);
    }

    public static void trackPlay(String storyID) {
        trackSimple(PLAY_STORY, storyID);
        trackFirebase(PLAY_STORY, storyID);
    }

    public static void trackFinish(String storyID) {
        trackSimple(FINISH_STORY, storyID);
        trackFirebase(FINISH_STORY, storyID);
    }

    public static void trackDownload(String storyID) {
        trackSimple(DOWNLOAD_STORY, storyID);
        trackFirebase(DOWNLOAD_STORY, storyID);
    }

    public static void trackDownloadError(String storyID) {
        trackSimple(DOWNLOAD_ERROR, storyID);
        trackFirebase(DOWNLOAD_ERROR, storyID);
    }

    public static void trackComments(String storyID) {
        trackSimple(VIEW_COMMENTS, storyID);
        trackFirebase(VIEW_COMMENTS, storyID);
    }

    public static void trackInvite() {
        CustomAnalytics.getSharedInstace().track(INVITE_FRIENDS, null);
        trackFirebase(INVITE_FRIENDS, null);
    }

    /**
     * The ad network name goes under network for the custom queue but under ITEM_ID for Firebase.
     */
    public static void trackAdImpression(String network) {
        Map<String, String> data = new HashMap<>();
        data.put("network", network);
        CustomAnalytics.getSharedInstace().track(AD_IMPRESSION, data);
        trackFirebase(AD_IMPRESSION, network);
    }

    public static void trackAdRequest() {
        CustomAnalytics.getSharedInstace().track(AD_REQUEST, null);
        trackFirebase(AD_REQUEST, null);
    }

    public static void trackAdFail() {
        CustomAnalytics.getSharedInstace().track(AD_FAIL, null);
        trackFirebase(AD_FAIL, null);
    }
}

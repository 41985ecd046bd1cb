/*
 * Queues analytics events in memory, uploads them in batches and keeps unsent ones on disk. The
 * shared instance is made on first use. Its constructor reloads events archived in
 * Config.ANALYTICS_FILE and starts a thread that calls flush every UPLOAD_INTERVAL seconds. track
 * adds a map stamped with user id, time, event name and an HMAC key to a synchronized set. flush
 * posts a snapshot of that set, removes the sent events only when the server confirms their count,
 * and then rewrites the archive with what is left.
 */
package com.norrerix.clinicalsense.analytics;

import android.content.Context;

import com.norrerix.clinicalsense.ClinicalSenseApp;
import com.norrerix.clinicalsense.helper.Config;
import com.norrerix.clinicalsense.helper.FileHelper;
import com.norrerix.clinicalsense.helper.NetworkHelper;
import com.norrerix.clinicalsense.helper.SettingsHelper;
import com.norrerix.clinicalsense.helper.Utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomAnalytics {
    private static CustomAnalytics sharedInstance = null;
    private static final String SHA_KEY = "YOUR_ANALYTICS_HMAC_KEY";
    /**
     * A set of maps, so events with identical fields are stored once. For example, the same event
     * with the same values in the same second is kept only once.
     */
    private Set<Map<String, String>> events;
    private String user_id;
    /**
     * Multiplied by 1000 for Thread.sleep, which gives a 15000 ms pause between flushes.
     */
    private static int UPLOAD_INTERVAL = 15;        // seconds
    private FileHelper fileHelper;
    private SettingsHelper settingsHelper;

    /**
     * Builds the single instance lazily from the application context. The first call also starts
     * the upload thread.
     */
    public static CustomAnalytics getSharedInstace() {
        if (sharedInstance == null) {
            sharedInstance = new CustomAnalytics(ClinicalSenseApp.getAppContext());
        }
        return sharedInstance;
    }

    public CustomAnalytics(Context c) {
        fileHelper = new FileHelper(c);
        settingsHelper = new SettingsHelper(c);
        user_id = settingsHelper.getUserID();
        // Runs after user_id is set, because the thread starts flushing at once and track stamps
        // every event with user_id.
        startAnalytics();
    }

    private void startAnalytics() {
        // load  not-send data

        unarchiveData();

        // unarchiveData leaves events null when there is no file or it cannot be read, so an empty
        // synchronized set is made here. track and flush both need a non-null set.
        if (events == null) {
            events = Collections.synchronizedSet(new HashSet<Map<String, String>>());
        }

        // start flushing thread
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Loops until an exception reaches this point, such as an interrupt during
                        // sleep. flush catches its own upload and file errors, so a failed upload
                        // does not end the loop.
                        while (true) {
                            flush();
                            Thread.sleep(UPLOAD_INTERVAL * 1000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void unarchiveData() {
        try {
            if (fileHelper.fileExists(Config.ANALYTICS_FILE)) {
                JSONArray eventsToLoad = fileHelper.readJSONArray(Config.ANALYTICS_FILE);
                // If reading stops part-way, the events read before the failure stay in the set.
                // The file is rewritten after the next flush.
                if (eventsToLoad != null) {
                    events = Collections.synchronizedSet(new HashSet<Map<String, String>>());
                    for (int i = 0; i < eventsToLoad.length(); i++) {
                        JSONObject o = eventsToLoad.getJSONObject(i);
                        events.add(Utils.jsonObjectToMap(o));
                    }
                }
            }
        }
        catch (Exception e) {
                e.printStackTrace();
        }
    }

    private void archiveData() {
        try {
            JSONArray eventsToWrite = new JSONArray();
            // The lock is held only while copying the events into JSON. The file write happens
            // after the lock is released.
            synchronized (events) {
                for (Map<String, String> event : events) {
                    JSONObject o = new JSONObject(event);
                    eventsToWrite.put(o);
                }
            }
            fileHelper.writeFile(Config.ANALYTICS_FILE, eventsToWrite);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the HMAC-SHA1 of s as 40 lowercase hex characters, or an empty string if the Mac
     * cannot be set up.
     */
    private static String calcHash(String s)
    {
        String sha1 = "";
        try
        {
            Mac mac = Mac.getInstance("HmacSHA1");
            SecretKeySpec secret = new SecretKeySpec(SHA_KEY.getBytes(),"HmacSHA1");
            mac.init(secret);
            byte[] digest = mac.doFinal(s.getBytes());
            for (int i = 0; i < digest.length; i++)
            {
                // Masking with 255 turns the signed byte into 0 to 255, and single digits are
                // padded, so 0x0a becomes 0a rather than a.
                String hex = Integer.toHexString(digest[i] & 255);
                if (hex.length() == 1) {
                    sha1 = sha1 + "0";
                }
                sha1 = sha1 + hex;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return sha1;
    }

    public void track(String event, Map<String, String> vals) {
        HashMap<String, String> dict = new HashMap<>();

        // Caller values are copied first, so the user_id, event_time, event and key fields set
        // below replace any caller entries with those names.
        if (vals != null)
            dict.putAll(vals);

        dict.put("user_id", user_id);
        long time = Calendar.getInstance().getTime().getTime()/1000;
        dict.put("event_time", time+"");
        dict.put("event", event);
        // The key is computed over user_id followed by the timestamp in seconds. For example, user
        // u1 at time 1000 signs the string u11000.
        dict.put("key", calcHash(user_id+time));

        events.add(dict);
    }

    private void flush() {
        // sent_time goes only into the JSON copies, not the stored maps, so an event kept for a
        // retry gets a fresh sent_time on the next round.
        Vector<Map<String, String>> eventsToSend = new Vector<>();
        JSONArray eventsData = new JSONArray();
        // Iterating a synchronized set needs its lock, as track adds from other threads.
        synchronized (events) {
            for (Map<String, String> event : events) {
                JSONObject o = new JSONObject(event);
                try {
                    long time = Calendar.getInstance().getTime().getTime() / 1000;
                    o.put("sent_time", time);
                    eventsData.put(o);
                    eventsToSend.add(event);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("data", eventsData.toString()));

        NetworkHelper networkHelper = new NetworkHelper();
        try {
            if (eventsData.length() > 0) {
                URL url = new URL(Config.ANALYTICS_URL);
                StringBuffer response = networkHelper.sendPost(url, params);
                // The server reply must parse as a count, and the sent events are removed only
                // when it equals the snapshot size. A mismatch or an error keeps them all for the
                // next flush. Events tracked after the snapshot stay queued either way.
                int cnt = Integer.parseInt(response.toString());
                if (cnt == eventsToSend.size()) {
                    for (Map<String, String> event : eventsToSend) {
                        events.remove(event);
                    }
                } else {
                    System.out.println("Sending failed : Invalid Count");
                }
            }
            // Runs after each flush attempt, even when there was nothing to send, unless an
            // earlier step threw.
            settingsHelper.syncData();
        }
        catch (Exception e) {
        }
        // Always rewrites the archive with the remaining events, so unsent events are still there
        // after a restart.
        archiveData();
    }
}

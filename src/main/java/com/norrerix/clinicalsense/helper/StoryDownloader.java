package com.norrerix.clinicalsense.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.norrerix.clinicalsense.ClinicalSenseApp;
import com.norrerix.clinicalsense.analytics.ClinicalSenseAnalytics;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

//This class will take care of downloading new stories
public class StoryDownloader {
    /**
     * Codes carried in Message.arg1 to the handler.
     */
    public static int DOWNLOADING_PROGRESS = 1;
    public static int DOWNLOADING_COMPLETED = 2;
    public static int NEW_STORIES_ADDED = 3;
    public static int DOWNLOADING_ERROR = 4;

    //Singleton pattern to make this global and static
    private static StoryDownloader sharedInstance = null;
    private NetworkHelper networkHelper;
    private FileHelper fileHelper;
    /**
     * Keyed by getStoryKey; a key is present only while a story downloads, holding progress from
     * 0.0 to 1.0.
     */
    private HashMap<String, Double> downloadingProgress;
    private SharedPreferences prefs;
    private FirebaseAnalytics mFirebaseAnalytics;
    //Handler for sending messages to the UI
    private Handler downloadingHandler;

    public StoryDownloader(Context c) {
        fileHelper = new FileHelper(c);
        networkHelper = new NetworkHelper();
        downloadingProgress = new HashMap<String, Double>();
        // Maps filename to a hash already checked against the file, so MD5 is not recomputed. The
        // entry is removed before that file is overwritten.
        prefs = c.getSharedPreferences("storyHash", Context.MODE_PRIVATE);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(c);
    }

    //Return the shared instance
    public static StoryDownloader getSharedInstace() {
        // Created lazily with the application context on the first call.
        if (sharedInstance == null) {
            sharedInstance = new StoryDownloader(ClinicalSenseApp.getAppContext());
        }

        return sharedInstance;
    }

    //Set a handler for this class!
    public void setHandler(Handler handler) {
        // With no handler set, downloads run without UI messages.
        downloadingHandler = handler;
    }

    //Clear the handler
    public void clearHandler() {
        downloadingHandler = null;
    }

    //Compares the hash of the file with the target one
    private boolean isHashValid(String filename, String targetHash) throws Exception {
        //If the file doesn't exists there can't be a hash
        if (!fileHelper.fileExists(filename))
            return false;

        //Check if the hash is already compared
        if (prefs.getString(filename, "").equals(targetHash))
            return true;

        //We need to compute the hash. If it's the right one we can save
        //it for future use to avoid unnecessary computation.
        String fileHash = fileHelper.getMD5(filename);

        // Caches only a matching hash; a mismatch is recomputed on every check.
        if (fileHash.equals(targetHash)) {
            prefs.edit().putString(filename, targetHash).apply();
            return true;
        }

        //On all the other cases the hash is not valid
        return false;
    }

    //Checks that a relative filename does not step out of the storage directory
    private static boolean isInsideStorage(String filename) {
        // A null name counts as outside.
        if (filename == null)
            return false;

        // Splits on both '/' and '\' and refuses any whole ".." part. "img/../x.png" is refused,
        // but "a..b.png" passes because only whole parts are compared.
        for (String part : filename.split("[/\\\\]")) {
            if (part.equals(".."))
                return false;
        }

        return true;
    }

    /**
     * True when the file already matches or the downloaded copy matches. False for a refused name,
     * a failed download or a mismatch; a mismatched copy stays written.
     */
    private boolean downloadAndSaveFile(String url, String filename, String targetHash) throws Exception {
        //The file has to stay inside the storage directory
        if (!isInsideStorage(filename))
            return false;

        //If the hash is valid we don't do any work
        if (isHashValid(filename, targetHash))
            return true;

        //otherwise we should download the file
        ByteArrayOutputStream postData = networkHelper.downloadFile(url);

        //Check if everything went OK
        if (postData != null) {
            //we remove the hash from the list because the file will be changed
            prefs.edit().remove(filename).apply();

            //Save the data to file
            fileHelper.writeFile(filename, postData.toByteArray());

            // The cache entry was removed, so this recomputes the MD5 of the new file and caches
            // it on a match.
            return isHashValid(filename, targetHash);
        }

        // A null download result counts as failure.
        return false;
    }

    private String getStoryKey(String storyID, String storyLang) {
        // Example: story "42" in "en" gives "en_42".
        return storyLang + "_" + storyID;
    }

    //Downloads a story to the external storage
    public void downloadStory(String storyID, String storyLang) throws Exception {
        // Registered before any work, so isDownloading is true from the start. It is removed after
        // the try, so caught failures also clear it.
        downloadingProgress.put(getStoryKey(storyID, storyLang), 0.0);

        //We start downloading - set the correct progress in UI
        if (downloadingHandler != null) {
            Message msg = Message.obtain();
            msg.arg1 = DOWNLOADING_PROGRESS;

            downloadingHandler.sendMessage(msg);
        }

        //Get the urls and filenames of the story
        JSONObject story = StoryManager.getSharedInstace().getStoryInfo(storyID, storyLang);
        boolean result = true;

        try {
            //Go through all the files, check if the hash is correct otherwise
            // download the file to the sdcard and update the hash
            JSONObject storyData = story.getJSONObject("story_file");

            // After the first failure later files are skipped, but the loop keeps going so
            // progress still reaches 1.0.
            if (result)
                result = downloadAndSaveFile(storyData.getString("url"), storyData.getString("filename"), storyData.getString("hash"));

            //Same for the images
            JSONArray images = story.getJSONArray("images");

            //Go through all the images
            for (int i = 0; i < images.length(); i++) {
                JSONObject data = images.getJSONObject(i);

                if (result)
                    result = downloadAndSaveFile(data.getString("url"), data.getString("filename"), data.getString("hash"));

                //Set the progress and notify the handler for the progress
                double progress = (float) (i + 1) / images.length();
                downloadingProgress.put(getStoryKey(storyID, storyLang), progress);

                //Notify the handler
                if (downloadingHandler != null) {
                    Message msg = Message.obtain();
                    msg.arg1 = DOWNLOADING_PROGRESS;

                    downloadingHandler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            // Missing keys or a null story end here and are reported as DOWNLOADING_ERROR.
            result = false;
        }

        if (!result)
            ClinicalSenseAnalytics.trackDownloadError(storyID);

        //This will remove the story from the hash list
        downloadingProgress.remove(getStoryKey(storyID, storyLang));

        //We finished handling the downloads - notify the handler
        if (downloadingHandler != null) {
            Message msg = Message.obtain();

            if (result)
                msg.arg1 = DOWNLOADING_COMPLETED;
            else
                msg.arg1 = DOWNLOADING_ERROR;

            downloadingHandler.sendMessage(msg);
        }
    }

    //Check if a story is downloaded
    public boolean isDownloaded(String storyID, String storyLang) {
        //get the urls/filenames of the story
        JSONObject story = StoryManager.getSharedInstace().getStoryInfo(storyID, storyLang);

        // True only if the story file and every image match their hashes; it stops at the first
        // mismatch, and any error gives false.
        try {
            //Go through all the files and check if the hash is correct
            boolean result = true;
            JSONObject data = story.getJSONObject("story_file");

            //Check if the hash is OK for the story file
            if (result)
                result = isHashValid(data.getString("filename"), data.getString("hash"));

            //Same for the images
            JSONArray images = story.getJSONArray("images");

            for (int i = 0; i < images.length(); i++) {
                data = images.getJSONObject(i);

                String filename = data.getString("filename");
                String targetHash = data.getString("hash");

                //Compare the hash with the original and return if any of them is wrong
                if (result)
                    result = isHashValid(filename, targetHash);

                if (!result)
                    break;
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    //Returns whether a story is currently downloading
    public boolean isDownloading(String storyID, String storyLang) {
        return downloadingProgress.containsKey(getStoryKey(storyID, storyLang));
    }

    //Returns the current downloading progress
    public double getDownloadingProgress(String storyID, String storyLang) {
        // get on an absent key returns null and unboxing it would throw, so the check comes first.
        if (isDownloading(storyID, storyLang))
            return downloadingProgress.get(getStoryKey(storyID, storyLang));

        return 0;
    }

    //Refresh the available stories
    public boolean refreshStories() {
        //Get the time of last update
        int time = StoryManager.getSharedInstace().getLastCaseTime();

        //Get the current resolution
        String resolution = Utils.getResolution();

        // Returns true only when at least one story came back and every thumbnail verified. An
        // empty list returns false, the same as an error.
        try {
            //Get all the cases from the store
            JSONArray response = networkHelper.apiJSONArray(Config.STORIES_URL + "?resolution=" + resolution + "&time=" + time);

            //Download all the new stories
            for (int i = 0; i < response.length(); i++) {
                // Each entry needs a "thumbnail" object with url, filename and hash; if one is
                // missing, the exception makes the result false.
                JSONObject thumb = response.getJSONObject(i).getJSONObject("thumbnail");

                //Download the file
                boolean result = downloadAndSaveFile(thumb.getString("url"), thumb.getString("filename"), thumb.getString("hash"));

                //The story could not be downloaded or the hash is invalid. Return false
                if (!result)
                    return false;
            }

            //All the thumbnails are downloaded first, the stories are added after
            if (response.length() > 0) {
                //Everything seems to be working. We can update the case lists
                StoryManager.getSharedInstace().addNewStories(response);

                //notify the interested parties that new stories are available
                if (downloadingHandler != null) {
                    // Sent only after addNewStories, so the handler sees the updated lists.
                    Message msg = Message.obtain();
                    msg.arg1 = NEW_STORIES_ADDED;

                    downloadingHandler.sendMessage(msg);
                }

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}

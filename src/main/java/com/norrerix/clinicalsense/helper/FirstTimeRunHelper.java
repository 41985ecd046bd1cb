package com.norrerix.clinicalsense.helper;

import android.content.Context;
import android.content.res.AssetManager;

import com.norrerix.clinicalsense.helper.ui.PopupHelper;
import com.norrerix.clinicalsense.lang.LanguageHelper;

import java.io.FileInputStream;
import java.io.InputStream;

//Class to handle the first time the app is used.
//We save the app version to know whether it's a new installation, a fresh install or update
public class FirstTimeRunHelper {
    //We need to add all the available app resolutions here
    public static final int[][] availableResolutions = new int[][]{
            {2048, 1352},
            {1136, 540},
            {960, 540},
            {1024, 600},
            {1280, 768},
            {1920, 1152}
    };

    private static final String PREFERENCES = "first_time_run";
    private Context context;
    private FileHelper fileHelper;

    public FirstTimeRunHelper(Context c) {
        context = c;
        fileHelper = new FileHelper(c);
    }

    /**
     * Copies the files when the version key is missing or the stories file is gone. Otherwise a
     * changed version resets the rating dialog. The version is stored last, so the reset happens
     * once per update, and a copy that throws leaves the key unset so the next run copies again.
     */
    public void checkFirstTime() throws Exception {
        //If it's a new install or the stories file is missing we need to add the assets files to the external storage
        if (!PrefsHelper.contains(context, PREFERENCES, "last_version_2") ||
                !fileHelper.fileExists(Config.STORIES_FILE)) {
            // After a move to the SD card the source is the internal files directory instead of
            // the resolution assets.
            if (fileHelper.movedToSDCard()) {
                copyFilesToSDCard();
            } else {
                copyAssets();
            }
        } else { //it's not a new install, it's a normal run of the app

            //Check if it's an update. If it is we reset the ratings
            if (!PrefsHelper.getString(context, PREFERENCES, "last_version_2", "1.0").equals(Utils.getVersionName())) {
                PopupHelper popupHelper = new PopupHelper(context);
                popupHelper.resetRatingDialog();
            }
        }

        // Runs on every start, after any copying and before the version is stored.
        LanguageHelper.checkInitialLanguage();

        //Update the stored version of app
        PrefsHelper.putString(context, PREFERENCES, "last_version_2", Utils.getVersionName());
    }

    //Finds the best matching app assets
    public static String getBestMatchingResolution() {
        //Get the device screen resolution
        int width = Utils.getWidth();
        int height = Utils.getHeight();

        //Search for optimum match
        int minDiff = Integer.MAX_VALUE;
        // Matches the first table entry; only a strictly smaller difference replaces it, so on
        // ties the earlier entry wins.
        String minResolution = "2048x1352";

        //Compute the nearest
        for (int i = 0; i < availableResolutions.length; i++) {
            // Example: a 1280x720 screen gives 324 for 1136x540, 376 for 1024x600 and 48 for
            // 1280x768, so "1280x768" is chosen.
            int diff = Math.abs(availableResolutions[i][0] - width) + Math.abs(availableResolutions[i][1] - height);

            if (diff < minDiff) {
                minDiff = diff;
                minResolution = availableResolutions[i][0] + "x" + availableResolutions[i][1];
            }
        }


        return minResolution;
    }

    //Copy the assets to the external storage
    private void copyAssets() throws Exception {
        //Find the best matching resolution
        String resolution = getBestMatchingResolution();

        AssetManager manager = context.getAssets();
        // Each resolution is an asset folder; its files are written flat under their own names.
        String files[] = manager.list(resolution);

        for (int i = 0; i < files.length; i++) {
            InputStream ins = manager.open(resolution + "/" + files[i]);
            fileHelper.writeFile(files[i], ins);
        }
    }

    //Copy the files to the external storage
    private void copyFilesToSDCard() throws Exception {
        // Every entry of the internal files directory is copied under the same name.
        String files[] = context.getFilesDir().list();

        for (int i = 0; i < files.length; i++) {
            InputStream ins = new FileInputStream(context.getFilesDir() + "/" + files[i]);
            fileHelper.writeFile(files[i], ins);
        }
    }
}

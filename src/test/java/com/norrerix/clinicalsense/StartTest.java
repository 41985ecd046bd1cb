/*
 * Checks what the app's first start sets up and what later starts change: bundled files copied to
 * storage, the enabled languages, the version stored in first_time_run preferences, and old files
 * moved out of internal storage.
 */
package com.norrerix.clinicalsense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norrerix.clinicalsense.helper.FileHelper;
import com.norrerix.clinicalsense.helper.PrefsHelper;
import com.norrerix.clinicalsense.lang.LanguageHelper;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

    @Test
    public void firstRunCopiesBundledFilesEnablesLanguageAndStoresVersion() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The manifest's launcher entry is the dashboard.
        assertEquals(DashboardActivity.class.getName(),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        DashboardActivity dashboard = startApp();
        assertTrue(new FileHelper(dashboard).fileExists("stories.json"));
        // The bundled story list is copied even though it holds no stories.
        assertEquals(0, new FileHelper(dashboard).readJSONArray("stories.json").length());
        assertEquals(Arrays.asList("en"), LanguageHelper.getCurrentLanguages());
        // The current version is stored so a later start can tell whether the app was updated.
        assertEquals("1.0", PrefsHelper.getString(dashboard, "first_time_run", "last_version_2", null));
    }

    @Test
    public void unsupportedDeviceLanguageEnablesEnglish() {
        java.util.Locale device = java.util.Locale.getDefault();
        // A German device locale is expected to fall back to English.
        java.util.Locale.setDefault(java.util.Locale.GERMAN);
        try {
            startApp();
            assertEquals(Arrays.asList("en"), LanguageHelper.getCurrentLanguages());
        } finally {
            // The default locale is shared by the whole JVM, so it is restored even when the
            // assertion fails, keeping it from leaking into other tests.
            java.util.Locale.setDefault(device);
        }
    }

    @Test
    public void filesLeftInInternalStorageAreMovedToExternal() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // With external storage mounted, the file written to internal storage is expected to be
        // moved and read back through FileHelper.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        java.nio.file.Files.write(new java.io.File(app.getFilesDir(), "stories.json").toPath(),
                "[{\"story_id\":\"9\",\"created\":1,\"modified\":1}]".getBytes("UTF-8"));
        startApp();
        assertEquals("9", new FileHelper(app).readJSONArray("stories.json").getJSONObject(0).getString("story_id"));
    }

    @Test
    public void startAfterUpdateResetsRateDialog() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        startApp();
        // An older stored version makes the next start count as an update. That start removes the
        // rated flag and stores the new version.
        PrefsHelper.putString(app, "first_time_run", "last_version_2", "0.9");
        PrefsHelper.putBoolean(app, "popup_settings", "rated", false);
        startApp();
        assertTrue(!PrefsHelper.contains(app, "popup_settings", "rated"));
        assertEquals("1.0", PrefsHelper.getString(app, "first_time_run", "last_version_2", null));
    }
}

/*
 * Exercises the story catalog: which stories are listed for the enabled languages, refreshing,
 * merging story entries, thumbnail heights in grid cells, and downloading a story's files,
 * including refusals for a bad hash or a path outside app storage. Most tests start with
 * openCatalog, which waits until the grid has rows. They then change entries held by
 * StoryManager's shared instance directly and act through the MainMenuActivity grid or
 * StoryDownloader. AppTestBase clears the shared instances before each test, so changes made here
 * do not reach the next test.
 */
package com.norrerix.clinicalsense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.norrerix.clinicalsense.adapter.MainMenuAdapter;
import com.norrerix.clinicalsense.helper.FileHelper;
import com.norrerix.clinicalsense.helper.PrefsHelper;
import com.norrerix.clinicalsense.helper.StoryDownloader;
import com.norrerix.clinicalsense.helper.StoryManager;
import com.norrerix.clinicalsense.helper.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class CatalogTest extends AppTestBase {

    @Test
    public void catalogShowsStoriesOfEnabledLanguagesNewestFirst() throws Exception {
        MainMenuActivity menu = openCatalog();
        GridView grid = menu.findViewById(R.id.storiesGridView);
        // With only English enabled, one story is listed, its language label is hidden and the
        // cell asks to be tapped for download.
        assertEquals(1, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Chest pain at night", ((TextView) cell.findViewById(R.id.storyName)).getText());
        assertEquals(View.GONE, cell.findViewById(R.id.langLabel).getVisibility());
        assertEquals(menu.getString(R.string.tap_to_download), ((TextView) cell.findViewById(R.id.downloadingText)).getText());
        // Loading the catalog also saves the thumbnail under a name built from language, story ID
        // and role.
        assertTrue(new FileHelper(menu).fileExists("en_1_thumb.png"));

        PrefsHelper.setLanguageEnabled(menu, "es", true);
        // A new activity is built so that the changed language setting is read when the grid is
        // set up.
        menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        grid = menu.findViewById(R.id.storiesGridView);
        assertEquals(2, grid.getAdapter().getCount());
        // Position 0 holds the Spanish story, so the newest story comes first, and its label shows
        // the language code in capitals.
        View newest = grid.getAdapter().getView(0, null, grid);
        assertEquals("Dolor abdominal", ((TextView) newest.findViewById(R.id.storyName)).getText());
        assertEquals("ES", ((TextView) newest.findViewById(R.id.langLabel)).getText());
    }

    @Test
    public void refreshAsksOnlyForStoriesNewerThanTheKnownOnes() throws Exception {
        openCatalog();
        // refreshStories returns false here because nothing newer is known. The getStories call
        // over both languages still returns two stories, which shows that the refresh kept them.
        assertFalse(StoryDownloader.getSharedInstace().refreshStories());
        assertEquals(2, StoryManager.getSharedInstace().getStories(java.util.Arrays.asList("en", "es")).size());
    }

    @Test
    public void storyWithoutTimesKeepsTheOthersAndUnknownStoryIsNull() throws Exception {
        openCatalog();
        // The added entry has only story_id and created, with no modified time. The count stays at
        // 2, so the entry is left out and the stories already held are kept.
        StoryManager.getSharedInstace().addNewStories(new JSONArray().put(new JSONObject().put("story_id", "3").put("created", 5)));
        assertEquals(2, StoryManager.getSharedInstace().getStories().size());
        assertNull(StoryManager.getSharedInstace().getStory("9", "en"));
    }

    @Test
    public void recycledCellTakesTheHeightOfItsNewThumbnail() throws Exception {
        MainMenuActivity menu = openCatalog();
        MainMenuAdapter adapter = new MainMenuAdapter(menu, 300);
        // The (int) cast truncates. For example, a 600 by 400 default thumbnail at a width of 300
        // gives 400 × 0.5 = 200.
        int defaultHeight = (int) (Utils.getDefaultThumbnailHeight() * (300f / Utils.getDefaultThumbnailWidth()));
        // Bitmaps are cached under file names so that getView finds them by the thumbnail's
        // filename.
        adapter.addBitmapToMemoryCache("square_thumb.png", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        adapter.addBitmapToMemoryCache("default_thumb.png", Bitmap.createBitmap(300, defaultHeight, Bitmap.Config.ARGB_8888));
        // The test changes the filename in place on the returned object and expects the adapter's
        // next getView to use the new name.
        JSONObject thumbnail = StoryManager.getSharedInstace().getStoryInfo("1", "en").getJSONObject("thumbnail");
        thumbnail.put("filename", "square_thumb.png");
        View cell = adapter.getView(0, null, null);
        assertEquals(300, cell.findViewById(R.id.storyImage).getLayoutParams().height);
        thumbnail.put("filename", "default_thumb.png");
        // Passing the first cell back as convertView checks that a reused cell takes the new
        // height instead of keeping 300.
        assertEquals(defaultHeight, adapter.getView(0, cell, null).findViewById(R.id.storyImage).getLayoutParams().height);
    }

    @Test
    public void tappingAStoryDownloadsItsFiles() throws Exception {
        MainMenuActivity menu = openCatalog();
        tapFirstStory(menu);
        assertTrue(StoryDownloader.getSharedInstace().isDownloaded("1", "en"));
        assertTrue(new FileHelper(menu).fileExists("en_1_story.json"));
        assertTrue(new FileHelper(menu).fileExists("en_1_frame5.png"));
        GridView grid = menu.findViewById(R.id.storiesGridView);
        assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.downloadMask).getVisibility());
        // The FirebaseAnalytics log tag shows that a download event was logged with the story's
        // ID.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("event download item_id=1")));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void fileNotMatchingItsHashShowsDownloadError() throws Exception {
        MainMenuActivity menu = openCatalog();
        JSONObject story = StoryManager.getSharedInstace().getStoryInfo("1", "en");
        // The third image gets a hash that its file won't match, so the check after the download
        // must fail.
        story.getJSONArray("images").getJSONObject(2).put("hash", "0123456789abcdef0123456789abcdef");
        // Adding the changed entry again through addNewStories makes the manager hold it before
        // the tap.
        StoryManager.getSharedInstace().addNewStories(new JSONArray().put(story));

        tapFirstStory(menu);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(menu.getString(R.string.download_error), org.robolectric.Shadows.shadowOf(dialog).getMessage());
        assertFalse(StoryDownloader.getSharedInstace().isDownloaded("1", "en"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("event download_error item_id=1")));
    }

    @Test
    public void fileNameLeavingTheStorageIsRefused() throws Exception {
        MainMenuActivity menu = openCatalog();
        JSONObject story = StoryManager.getSharedInstace().getStoryInfo("1", "en");
        // A filename starting with ".." would resolve outside the app's storage. The test expects
        // the download to end with a dialog and no file at that path.
        story.getJSONObject("story_file").put("filename", "../en_1_story.json");
        StoryManager.getSharedInstace().addNewStories(new JSONArray().put(story));

        tapFirstStory(menu);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(new FileHelper(menu).fileExists("../en_1_story.json"));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}

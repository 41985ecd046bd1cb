/*
 * Covers the user profile: saving it from SettingsActivity, the chooser screens that fill in user
 * type and specialty, the menu prompting for a profile, and the upload of saved settings. Values
 * land in the profile_settings preferences, which the tests read directly. The base class's
 * saveProfile yields a saved profile that several tests build on. Saving sets the synced flag to
 * false, and only a sync the server accepts sets it back to true.
 */
package com.norrerix.clinicalsense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.norrerix.clinicalsense.helper.PrefsHelper;
import com.norrerix.clinicalsense.helper.SettingsHelper;
import com.norrerix.clinicalsense.helper.StoryManager;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ProfileTest extends AppTestBase {

    /**
     * Preferences file that holds the saved profile and its synced flag.
     */
    private static final String PREFS = "profile_settings";

    @Test
    public void profileIsSavedWithTargetingKeysAndShownAgain() {
        DashboardActivity dashboard = startApp();
        dashboard.findViewById(R.id.profileButton).performClick();
        SettingsActivity first = launch(SettingsActivity.class, nextStarted(dashboard));
        // Save stays disabled until both user type and specialty are chosen.
        assertFalse(first.findViewById(R.id.saveButton).isEnabled());

        SettingsActivity settings = saveProfile();
        assertTrue(settings.isFinishing());
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("General practitioner", PrefsHelper.getString(app, PREFS, "user_type", ""));
        assertEquals("cardiology", PrefsHelper.getString(app, PREFS, "user_specialty_key", ""));
        assertEquals("physician_gp", PrefsHelper.getString(app, PREFS, "targeting_profession_opera", ""));
        // Besides the display values, saving stores derived targeting keys, compared here as whole
        // strings.
        assertEquals("CARD CARD_IC CARD_EP IM CARD", PrefsHelper.getString(app, PREFS, "targeting_specialty_ehs", ""));
        // With a default of true, this passes only if saving wrote synced as false.
        assertFalse(PrefsHelper.getBoolean(app, PREFS, "synced", true));

        SettingsActivity again = launch(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        assertEquals("General practitioner", text(again, R.id.userType));
        assertEquals("Cardiology", text(again, R.id.userSpecialty));
        assertEquals("gp@example.org", text(again, R.id.userEmail));
        // Reopened settings are filled from storage, so save is enabled at once.
        assertTrue(again.findViewById(R.id.saveButton).isEnabled());
    }

    @Test
    public void saveNeedsBothChoicesAndCancelledChooserKeepsThem() {
        SettingsActivity settings = launch(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        settings.findViewById(R.id.userType).performClick();
        Intent request = nextStarted(settings);
        // The chooser's answer carries the shown name and the item's JSON, fed back as the result
        // of the intent the activity started.
        org.robolectric.Shadows.shadowOf(settings).receiveResult(request, android.app.Activity.RESULT_OK,
                new Intent().putExtra("name", "Registered nurse").putExtra("original_json", "{\"key\":\"nurse\"}"));
        assertFalse(settings.findViewById(R.id.saveButton).isEnabled());
        settings.findViewById(R.id.userSpecialty).performClick();
        // A cancelled chooser returns no data; the specialty field stays empty and the type chosen
        // earlier is kept.
        org.robolectric.Shadows.shadowOf(settings).receiveResult(nextStarted(settings), android.app.Activity.RESULT_CANCELED, null);
        assertEquals("Registered nurse", text(settings, R.id.userType));
        assertEquals("", text(settings, R.id.userSpecialty));
        assertFalse(settings.findViewById(R.id.saveButton).isEnabled());
    }

    @Test
    public void chooserSearchOfTwoOrMoreLettersNarrowsAndHeadingsCannotBePicked() {
        ChooserActivity chooser = Robolectric.buildActivity(ProfessionChooserActivity.class).setup().get();
        ListView list = chooser.findViewById(android.R.id.list);
        // The full list has nine rows, and the first is a heading that can't be selected.
        assertEquals(9, list.getAdapter().getCount());
        assertFalse(list.getAdapter().isEnabled(0));
        ((EditText) chooser.findViewById(R.id.search_input)).setText("N");
        // A single letter does not filter, so all nine rows remain.
        assertEquals(9, list.getAdapter().getCount());
        ((EditText) chooser.findViewById(R.id.search_input)).setText(" NURS ");
        // A padded upper-case query of four letters narrows the list to five rows, the second of
        // which is selectable.
        assertEquals(5, list.getAdapter().getCount());
        assertTrue(list.getAdapter().isEnabled(1));
        ((EditText) chooser.findViewById(R.id.search_input)).setText("xq");
        // With no match, the list's empty view is shown.
        assertEquals(View.VISIBLE, chooser.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void menuOpensProfileAfterEnoughStoriesUntilSaved() throws Exception {
        openCatalog();
        // One rated story is not enough for the menu to start the profile screen.
        StoryManager.getSharedInstace().setRating("1", 2);
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        assertEquals(null, nextStarted(menu));

        StoryManager.getSharedInstace().setRating("2", 3);
        menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // A second rated story makes the menu open SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), nextStarted(menu).getComponent().getClassName());

        saveProfile();
        menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // Once a profile is saved, the menu stops asking.
        assertEquals(null, nextStarted(menu));
    }

    @Test
    public void profileSyncPostsSettingsUntilServerAnswersOk() throws Exception {
        saveProfile();
        SettingsHelper.getSharedInstace().setGCM("push-token");
        Context app = RuntimeEnvironment.getApplication();
        String user = SettingsHelper.getSharedInstace().getUserID();

        // With the server away the post fails and the flag stays false, so the next call tries
        // again.
        withServerAway(() -> SettingsHelper.getSharedInstace().syncData());
        assertFalse(PrefsHelper.getBoolean(app, PREFS, "synced", true));

        SettingsHelper.getSharedInstace().syncData();
        assertTrue(PrefsHelper.getBoolean(app, PREFS, "synced", true));
        // The server keeps what was posted per user, including the push token and the user type
        // key from the saved profile.
        Map<String, String> posted = server.settingsOf(user);
        assertEquals("push-token", posted.get("gcm_token"));
        assertEquals("gp", posted.get("user_type_key"));
        assertEquals("android", posted.get("device_os_name"));
        assertEquals("1.0", posted.get("version"));
    }
}

/*
 * Covers the dashboard and the prompts the menu shows: choosing languages, the unread-message
 * badge, the list of other apps, invite sharing, and the invite and rate prompts tied to the
 * number of stories played. Helpers wait for the activity's private messagesCheckTask through
 * reflection, read the badge as the second child of its button, and press dialog buttons and then
 * run the main looper so that their handlers finish. played adds rated stories to StoryManager,
 * and a MainMenuActivity built afterward counts them during setup. The rate prompt's rules are
 * also checked by calling PopupHelper.checkRateApp with counts directly.
 */
package com.norrerix.clinicalsense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.norrerix.clinicalsense.helper.StoryManager;
import com.norrerix.clinicalsense.helper.ui.PopupHelper;
import com.norrerix.clinicalsense.lang.LanguageHelper;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class DashboardTest extends AppTestBase {

    private static void waitForMessages(DashboardActivity dashboard) throws Exception {
        // The task field is private, so it is read by reflection. A FINISHED status is the sign
        // that the message check started with the app has ended.
        Field task = DashboardActivity.class.getDeclaredField("messagesCheckTask");
        task.setAccessible(true);
        waitFor(() -> {
            try {
                return ((AsyncTask<?, ?, ?>) task.get(dashboard)).getStatus() == AsyncTask.Status.FINISHED;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * The badge is taken to be child 1 of the button's view group.
     */
    private static View badge(DashboardActivity dashboard) {
        android.view.ViewGroup button = dashboard.findViewById(R.id.messagesBadgeButton);
        return button.getChildAt(1);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Running the looper lets work queued by the button's handler, such as starting an
        // activity, happen before the test checks the result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void languageDialogTicksLanguagesAndRefusesNone() {
        DashboardActivity dashboard = startApp();
        dashboard.findViewById(R.id.languageButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView languages = dialog.findViewById(R.id.langList);
        // Four languages are listed. Tapping row 1 ticks Spanish next to English, which is already
        // ticked, so saving gives en and es in that order.
        assertEquals(4, languages.getAdapter().getCount());
        languages.getAdapter().getView(1, null, languages).performClick();
        dialog.findViewById(R.id.saveButton).performClick();
        assertEquals(Arrays.asList("en", "es"), LanguageHelper.getCurrentLanguages());
        assertTrue(!dialog.isShowing());

        dashboard.findViewById(R.id.languageButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog second = ShadowDialog.getLatestDialog();
        ListView list = second.findViewById(R.id.langList);
        // Tapping rows 0 and 1 unticks both languages and leaves none. Saving then shows the
        // you_must_select toast, keeps the dialog open and leaves the languages as they were.
        list.getAdapter().getView(0, null, list).performClick();
        list.getAdapter().getView(1, null, list).performClick();
        second.findViewById(R.id.saveButton).performClick();
        assertEquals(dashboard.getString(R.string.you_must_select), ShadowToast.getTextOfLatestToast());
        assertTrue(second.isShowing());
        assertEquals(Arrays.asList("en", "es"), LanguageHelper.getCurrentLanguages());
    }

    @Test
    public void messagesBadgeCountsUnreadAndDialogMarksThemRead() throws Exception {
        DashboardActivity dashboard = startApp();
        waitForMessages(dashboard);
        // The server holds two unread messages, so the badge reads 2.
        assertEquals(View.VISIBLE, badge(dashboard).getVisibility());
        assertEquals("2", ((android.widget.TextView) badge(dashboard)).getText().toString());

        dashboard.findViewById(R.id.messagesButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView messages = dialog.findViewById(R.id.messagesList);
        assertEquals(2, messages.getAdapter().getCount());
        assertEquals("Welcome", text(messages.getAdapter().getView(0, null, messages), R.id.messageTitle));
        // Opening the dialog marks the messages read and hides the badge at once.
        assertEquals(View.GONE, badge(dashboard).getVisibility());
        dialog.findViewById(R.id.closeButton).performClick();
        assertTrue(!dialog.isShowing());

        // On a second start the badge stays hidden, so the read state lasts beyond the first
        // activity.
        DashboardActivity next = startApp();
        waitForMessages(next);
        assertEquals(View.GONE, badge(next).getVisibility());
    }

    @Test
    public void otherAppsNotInstalledFirstGreyedAndOpenStorePage() {
        DashboardActivity dashboard = startApp();
        LinearLayout apps = dashboard.findViewById(R.id.otherAppsList);
        // Two apps are listed. The one that isn't installed comes first and is greyed with a
        // colour filter; the installed ClinicalSense entry has no filter.
        waitFor(() -> apps.getChildCount() == 2);
        View missing = apps.getChildAt(0);
        assertEquals("Anatomy Quiz", text(missing, R.id.appName));
        assertNotNull(((ImageView) missing.findViewById(R.id.appImage)).getColorFilter());
        assertEquals("ClinicalSense", text(apps.getChildAt(1), R.id.appName));
        assertNull(((ImageView) apps.getChildAt(1).findViewById(R.id.appImage)).getColorFilter());

        // Tapping the app that isn't installed opens a view intent for its store page, built from
        // its package ID.
        missing.performClick();
        Intent store = nextStarted(dashboard);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=org.example.anatomyquiz", store.getDataString());
    }

    @Test
    public void otherAppsComeFromTheCacheWhileItIsYoungerThanADay() throws Exception {
        DashboardActivity first = startApp();
        LinearLayout firstApps = first.findViewById(R.id.otherAppsList);
        // The wait also requires the icon to be set, so the first start has fully loaded the list
        // before the server stops.
        waitFor(() -> firstApps.getChildCount() == 2
                && ((ImageView) firstApps.getChildAt(1).findViewById(R.id.appImage)).getDrawable() != null);
        // With the server stopped, both entries and the icon still appear, so they come from what
        // the first start kept.
        withServerAway(() -> {
            DashboardActivity dashboard = startApp();
            LinearLayout apps = dashboard.findViewById(R.id.otherAppsList);
            waitFor(() -> apps.getChildCount() == 2);
            assertNotNull(((ImageView) apps.getChildAt(1).findViewById(R.id.appImage)).getDrawable());
        });
    }

    @Test
    public void inviteButtonOpensShareChooser() {
        DashboardActivity dashboard = startApp();
        dashboard.findViewById(R.id.inviteButton).performClick();
        Intent chooser = nextStarted(dashboard);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT, and that intent carries the invite
        // subject and body strings.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(dashboard.getString(R.string.invite_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(dashboard.getString(R.string.invite_body), share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("event invite")));
    }

    /** Stories played: rated stories of the catalog, added beside the server's. */
    private static void played(int count) throws Exception {
        // Stories get IDs p0, p1 and so on, which are kept apart from the server's IDs, and a
        // rating is then set on each so that the menu counts it as played.
        JSONArray stories = new JSONArray();
        for (int i = 0; i < count; i++) {
            stories.put(new JSONObject().put("story_id", "p" + i).put("lang", "en").put("created", 1).put("modified", 1));
        }
        StoryManager.getSharedInstace().addNewStories(stories);
        for (int i = 0; i < count; i++) {
            StoryManager.getSharedInstace().setRating("p" + i, 1);
        }
    }

    @Test
    public void menuShowsInvitePopupAtSevenStories() throws Exception {
        startApp();
        played(7);
        // Setting up the menu after seven played stories runs its check and shows the invite
        // alert.
        MainMenuActivity menu = org.robolectric.Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.invite_alert), shadowOf(dialog).getMessage());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent chooser;
        // The loop skips any other activities the menu started until it reaches the chooser.
        do {
            chooser = nextStarted(menu);
        } while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        assertNotNull(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
    }

    @Test
    public void ratePopupAtFiveWithDontShowAndRemindLater() throws Exception {
        DashboardActivity dashboard = startApp();
        played(5);
        MainMenuActivity menu = org.robolectric.Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.rate_alert), shadowOf(dialog).getMessage());

        // The neutral button means remind later: afterward a check at 5 shows nothing, and a check
        // at 10 shows the prompt again.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        // Resetting clears the latest dialog, so the null check sees only a dialog created after
        // this point.
        ShadowAlertDialog.reset();
        PopupHelper popups = new PopupHelper(dashboard);
        popups.checkRateApp(5);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        popups.checkRateApp(10);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);

        // The negative button means don't show again, so a later check at 15 shows no prompt.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        ShadowAlertDialog.reset();
        popups.checkRateApp(15);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateOpensTheStorePage() throws Exception {
        DashboardActivity dashboard = startApp();
        // Calling checkRateApp with 5 shows the rate prompt without playing any stories.
        new PopupHelper(dashboard).checkRateApp(5);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the rate_url page, and after that a check at 10 shows no
        // prompt.
        assertEquals(dashboard.getString(R.string.rate_url), nextStarted(dashboard).getDataString());
        ShadowAlertDialog.reset();
        new PopupHelper(dashboard).checkRateApp(10);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}

package com.norrerix.clinicalsense;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import appserver.AppServer;

import com.norrerix.clinicalsense.helper.Config;
import com.norrerix.clinicalsense.helper.StoryDownloader;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app server stand-in once, and gives every test a fresh app: the helpers' shared
 * instances are dropped, as a new process would have none.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static AppServer server;

    @Before
    public void freshApp() throws Exception {
        if (server == null) {
            startServer();
        }
        server.reset();
        for (String name : new String[] {"helper.StoryManager", "helper.StoryDownloader", "helper.SettingsHelper",
                "analytics.CustomAnalytics", "helper.AuthenticationHelper", "helper.CommentsManager"}) {
            Field field = Class.forName("com.norrerix.clinicalsense." + name).getDeclaredField("sharedInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs the work while the server is stopped, then starts it again. */
    protected void withServerAway(Runnable work) throws Exception {
        server.stop();
        try {
            work.run();
        } finally {
            startServer();
        }
    }

    private static void startServer() throws Exception {
        server = new AppServer(new URL(Config.SERVER).getPort(), new File("stubs/server/data"));
    }

    /** Runs what the main looper has, until the condition holds or ten seconds pass. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    protected static DashboardActivity startApp() {
        return Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    protected static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Picks the first entry that the search finds in the chooser that the view opens. */
    private static void choose(SettingsActivity settings, int view, Class<? extends ChooserActivity> chooserClass, String search) {
        settings.findViewById(view).performClick();
        Intent request = nextStarted(settings);
        ChooserActivity chooser = launch(chooserClass, request);
        ((EditText) chooser.findViewById(R.id.search_input)).setText(search);
        ((ListView) chooser.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        shadowOf(settings).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    /** Saves a profile on the settings screen: general practitioner, cardiology. */
    protected static SettingsActivity saveProfile() {
        SettingsActivity settings = launch(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        choose(settings, R.id.userType, ProfessionChooserActivity.class, "general pract");
        choose(settings, R.id.userSpecialty, SpecialtyChooserActivity.class, "cardio");
        ((EditText) settings.findViewById(R.id.userEmail)).setText("gp@example.org");
        settings.findViewById(R.id.saveButton).performClick();
        return settings;
    }

    /** The app started and its Stories button tapped, once the catalog has arrived. */
    protected static MainMenuActivity openCatalog() {
        DashboardActivity dashboard = startApp();
        dashboard.findViewById(R.id.storiesButton).performClick();
        MainMenuActivity menu = launch(MainMenuActivity.class, nextStarted(dashboard));
        GridView grid = menu.findViewById(R.id.storiesGridView);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        return menu;
    }

    /** Taps the first story of the catalog and waits until it is downloaded or an error shows. */
    protected static void tapFirstStory(MainMenuActivity menu) {
        GridView grid = menu.findViewById(R.id.storiesGridView);
        grid.performItemClick(null, 0, 0);
        waitFor(() -> StoryDownloader.getSharedInstace().isDownloaded("1", "en")
                || ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    /** The English story downloaded from the catalog and tapped again: its first page. */
    protected static PlayActivity playStory() {
        MainMenuActivity menu = openCatalog();
        tapFirstStory(menu);
        ((GridView) menu.findViewById(R.id.storiesGridView)).performItemClick(null, 0, 0);
        return launch(PlayActivity.class, nextStarted(menu));
    }
}

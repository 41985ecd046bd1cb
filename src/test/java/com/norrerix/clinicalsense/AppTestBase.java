package com.norrerix.clinicalsense;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import appserver.AppServer;

import com.norrerix.clinicalsense.helper.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
            server = new AppServer(new URL(Config.SERVER).getPort(), new File("stubs/server/data"));
        }
        server.reset();
        for (String name : new String[] {"helper.StoryManager", "helper.StoryDownloader", "helper.SettingsHelper",
                "analytics.CustomAnalytics", "helper.AuthenticationHelper", "helper.CommentsManager"}) {
            Field field = Class.forName("com.norrerix.clinicalsense." + name).getDeclaredField("sharedInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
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
}

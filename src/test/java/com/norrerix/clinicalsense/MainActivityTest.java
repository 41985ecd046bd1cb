/*
 * Builds MainActivity through Robolectric's setup lifecycle and checks that it is a
 * FlutterActivity that does not finish itself on start.
 */
package com.norrerix.clinicalsense;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.flutter.embedding.android.FlutterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mainActivityStartsOnTheFlutterEmbedding() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity instanceof FlutterActivity);
        assertFalse(activity.isFinishing());
    }
}

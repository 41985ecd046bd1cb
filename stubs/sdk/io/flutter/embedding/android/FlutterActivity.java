package io.flutter.embedding.android;

import android.app.Activity;

/**
 * Stand-in for Flutter's embedding activity: a plain Activity, with no Flutter engine behind it.
 */
public class FlutterActivity extends Activity {
}

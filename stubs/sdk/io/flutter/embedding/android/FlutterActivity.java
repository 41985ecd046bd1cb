/*
 * Stand-in for Flutter's embedding activity: a plain Activity, with no Flutter engine behind it.
 */
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}

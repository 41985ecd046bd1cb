/*
 * Android activity that runs the app's Flutter UI through inherited FlutterActivity behaviour.
 */
package com.norrerix.clinicalsense;

import io.flutter.embedding.android.FlutterActivity;

/**
 * Empty body, so FlutterActivity's default setup applies unchanged.
 */
public final class MainActivity extends FlutterActivity {}

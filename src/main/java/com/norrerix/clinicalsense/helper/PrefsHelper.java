/*
 * Stores and reads small values in Android SharedPreferences. Language switches live in the app's
 * default preferences under the key "lang_enabled_" plus the language code. Every other method
 * takes the name of a private preferences file, so callers keep separate stores such as the
 * profile settings.
 */
package com.norrerix.clinicalsense.helper;

import android.content.Context;
import android.preference.PreferenceManager;

public class PrefsHelper {
    private static String LANG_ENABLED_KEY_PREFIX = "lang_enabled_";

    public static boolean isLanguageEnabled(Context context, String lang) {
        String key = LANG_ENABLED_KEY_PREFIX + lang;
        // A language that was never set reads as disabled.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public static void setLanguageEnabled(Context context, String lang, boolean enable) {
        String key = LANG_ENABLED_KEY_PREFIX + lang;
        // apply saves in the background, while the setters below use commit, which writes before
        // returning.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, enable).apply();
    }

    /**
     * Tells a missing key apart from one stored with the default value, which a getter with a
     * default cannot do.
     */
    public static boolean contains(Context context, String preferences, String key) {
        return context.getSharedPreferences(preferences, Context.MODE_PRIVATE).contains(key);
    }

    public static String getString(Context context, String preferences, String key, String def) {
        return context.getSharedPreferences(preferences, Context.MODE_PRIVATE).getString(key, def);
    }

    public static void putString(Context context, String preferences, String key, String value) {
        // commit blocks until the value is written, so a read that follows sees it.
        context.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static int getInt(Context context, String preferences, String key, int def) {
        return context.getSharedPreferences(preferences, Context.MODE_PRIVATE).getInt(key, def);
    }

    public static void putInt(Context context, String preferences, String key, int value) {
        context.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    public static boolean getBoolean(Context context, String preferences, String key, boolean def) {
        return context.getSharedPreferences(preferences, Context.MODE_PRIVATE).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String preferences, String key, boolean value) {
        context.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    public static void remove(Context context, String preferences, String key) {
        context.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit().remove(key).commit();
    }
}

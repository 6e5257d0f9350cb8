package pl.renrevan.rogermobilekey2.utils;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Reads and writes the app's default shared preferences (the settings screen's keys and a few of its own).
 */
public class UtilsApplicationHelper {
    // the database was last changed at version 11 (the SecretType column)
    private static final int databaseVersionDefault = 11;

    public static String getPref(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public static void putPref(String key, String value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolPref(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public static void putBoolPref(String key, boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getIntPref(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, databaseVersionDefault);
    }
}

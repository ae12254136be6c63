/*
 * Gives static access to one private SharedPreferences file of the application context. Getters
 * return 0, false or an empty string for absent keys, and setters write asynchronously with apply.
 */
package com.sellevia.hypnosisandroid.feature.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sellevia.hypnosisandroid.feature.AppClass;

public class Preferences {

    private static final String PREFERENCES_NAME = "HypnosisPreferences";

    /**
     * The preferences are looked up on every call; the platform keeps one instance per file name,
     * so repeated lookups share it.
     */
    private static SharedPreferences getPreferences() {
        return AppClass.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * This is the way to tell a stored 0, false or empty string from an absent key, because the
     * getters return those same values for missing keys.
     */
    public static boolean has_value(String key) {
        return getPreferences().contains(key);
    }

    public static int get_int_value(String key) {
        return getPreferences().getInt(key, 0);
    }

    public static boolean get_boolean_value(String key) {
        return getPreferences().getBoolean(key, false);
    }

    public static String get_string_value(String key) {
        return getPreferences().getString(key, "");
    }

    /**
     * apply updates memory at once and writes to disk in the background, so a read right after the
     * call already sees the new value.
     */
    public static void set_value(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static void set_value(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    /**
     * A key stored through this overload holds a long; reading it with get_int_value throws
     * ClassCastException.
     */
    public static void set_value(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public static void set_value(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static void remove_value(String key) {
        getPreferences().edit().remove(key).apply();
    }
}

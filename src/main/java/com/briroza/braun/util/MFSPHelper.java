package com.briroza.braun.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's preferences; BaseApplication calls init before anything reads them.
 */
public class MFSPHelper {

    private static SharedPreferences sp;

    public static void init(Context context) {
        sp = context.getSharedPreferences("mf_sp", Context.MODE_PRIVATE);
    }

    /** "" for a missing key. */
    public static String getString(String key) {
        return sp.getString(key, "");
    }

    public static void setString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    /** A modifiable copy; empty for a missing key. */
    public static Set<String> getStringSet(String key) {
        return new HashSet<>(sp.getStringSet(key, new HashSet<String>()));
    }

    public static void setStringSet(String key, Set<String> values) {
        sp.edit().putStringSet(key, values).apply();
    }
}

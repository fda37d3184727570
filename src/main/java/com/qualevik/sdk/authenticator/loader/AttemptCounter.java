package com.qualevik.sdk.authenticator.loader;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Failed-attempt counters and small per-authenticator settings, kept in the SDK's own
 * preferences so they survive restarts.
 */
public class AttemptCounter {

    private static final String PREFS_NAME = "com.qualevik.sdk.authenticator.counters";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getCount(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void setCount(Context context, String key, int count) {
        prefs(context).edit().putInt(key, count).commit();
    }

    public static void reset(Context context, String key) {
        setCount(context, key, 0);
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }

    /**
     * @return the stored value, or null when none is stored.
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }
}

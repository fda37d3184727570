/*
 * Each method forwards to the matching android.util.Log call only when AppConfig.DEBUG is true, so
 * production builds log nothing through this class.
 */
package com.telletro.biometric.r2fas.uap.logging;

import android.util.Log;

/**
 * 僅在非正式版本輸出 Log
 */
public class AppLog {

    public static void debug(String tag, String message) {
        if (AppConfig.DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void error(String tag, String message) {
        if (AppConfig.DEBUG) {
            Log.e(tag, message);
        }
    }


    public static void info(String tag, String message) {
        if (AppConfig.DEBUG) {
            Log.i(tag, message);
        }
    }
}

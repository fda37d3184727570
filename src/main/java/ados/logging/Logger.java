/*
 * A thin static wrapper over android.util.Log that tags every message with one fixed tag. It also
 * renders a throwable's stack trace as text.
 */
package ados.logging;

import android.util.Log;

/**
 * The FIDO client SDK's logger.
 */
public class Logger {

    private static final String TAG = "FidoClientSdk";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static String getStackTrace(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }
}

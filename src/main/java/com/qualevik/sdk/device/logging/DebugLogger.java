package com.qualevik.sdk.device.logging;

import android.util.Log;

/**
 * Key diagnostics: logged and kept in memory since the last reset.
 */
public class DebugLogger {

    private static final StringBuilder entries = new StringBuilder();

    public static synchronized void log(String message) {
        Log.d("DAON", String.valueOf(message));
        entries.append(message).append('\n');
    }

    public static synchronized void reset() {
        entries.setLength(0);
    }
}

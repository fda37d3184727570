package com.qualevik.sdk.device.util;

import android.os.Build;

public class DebugLogger {

    public static void log(String message) {
        com.qualevik.sdk.device.logging.DebugLogger.log(message);
    }

    /**
     * The fingerprint back-end for this platform: 2 = androidx BiometricPrompt (API 28 and up),
     * 1 = FingerprintManager (API 23 to 27), 0 = none.
     */
    public static int getType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return 2;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 1 : 0;
    }
}

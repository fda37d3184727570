package com.qualevik.sdk.authenticator.loader;

import android.os.Bundle;

/**
 * Used internally by the Authenticator SDK to perform its tasks.
 */
public class BundleUtils {

    /**
     *
     * @param params Bundle to read from
     * @param paramName Name of parameter to read
     * @param def Default value if parameter can't be read
     *
     * @return int value of parameter
     */
    public static int getInt(Bundle params, String paramName, int def) {
        // Values are read as strings. A non-numeric string throws NumberFormatException; def is
        // used only when the bundle or key is missing.
        int value = def;
        if (params != null) {
            String str = params.getString(paramName);
            if (str != null) {
                value = Integer.valueOf(str);
            }
        }
        return value;
    }

    /**
     *
     * @param params Bundle to read from
     * @param paramName Name of parameter to read
     * @param def Default value if parameter can't be read
     *
     * @return String value of parameter
     */
    public static String getString(Bundle params, String paramName, String def) {
        String value = def;
        if (params != null) {
            // Also returns def when the key is missing or its value is not a string.
            value = params.getString(paramName, def);
        }
        return value;
    }

    /**
     *
     * @param params Bundle to read from
     * @param paramName Name of parameter to read
     * @param def Default value if parameter can't be read
     *
     * @return boolean value of parameter. Accepts "true" (ignoring case) as true, anything else false.
     */
    public static boolean getBoolean(Bundle params, String paramName, boolean def) {
        boolean value = def;
        if (params != null) {
            String str = params.getString(paramName);
            if (str != null) {
                // Any string other than "true" in any case, such as "1" or "yes", yields false,
                // not def.
                value = Boolean.valueOf(str);
            }
        }
        return value;
    }

}

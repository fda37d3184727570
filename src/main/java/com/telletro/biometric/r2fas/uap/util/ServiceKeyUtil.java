/*
 * Maps the two service key strings to the SECURITIES and FUTURES service types, and reads the
 * subscriber ID from the app's string resources.
 */
package com.telletro.biometric.r2fas.uap.util;

import android.content.Context;

import com.telletro.biometric.r2fas.uap.R;

public final class ServiceKeyUtil {

    public enum ServiceType {

        SECURITIES,
        FUTURES
    }

    private static final String SECURITIES_SERVICE_KEY = "YOUR_SECURITIES_SERVICE_KEY";
    private static final String FUTURES_SERVICE_KEY = "YOUR_FUTURES_SERVICE_KEY";

    /**
     * getServiceKeys() returns this array itself, so a change made through its result is seen by
     * every later caller.
     */
    private static final String[] SERVICE_KEYS = new String[]{SECURITIES_SERVICE_KEY, FUTURES_SERVICE_KEY};

    public static String[] getServiceKeys() {
        return SERVICE_KEYS;
    }

    /**
     * Exact, case-sensitive match. Any other key, null included, gives null.
     */
    public static ServiceType getServiceType(String key) {
        ServiceType type = null;
        if (SECURITIES_SERVICE_KEY.equals(key)) {
            type = ServiceType.SECURITIES;
        } else if (FUTURES_SERVICE_KEY.equals(key)) {
            type = ServiceType.FUTURES;
        }
        return type;
    }


    public static String getSubscriberId(Context context) {

        // Throws Resources.NotFoundException if the resource is absent.
        return context.getResources().getString(R.string.sub_id);
    }

    public static String getFuturesServiceKey() {
        return FUTURES_SERVICE_KEY;
    }

    public static String getSecuritiesServiceKey() {
        return SECURITIES_SERVICE_KEY;
    }


}

package com.qualevik.sdk.crypto.cert;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A stored chain is verified again once a day, counted from the last verification
 * ("revocation.check.time", written by KeyPairProvider, removed by CryptoManager.clearStoredKeys).
 */
public class DefaultCertificateStore implements CertificateStore {

    static final String CHECK_TIME_KEY = "revocation.check.time";
    private static final long CHECK_INTERVAL_MILLIS = 24L * 60 * 60 * 1000;

    private final Context context;

    public DefaultCertificateStore(Context context) {
        this.context = context;
    }

    @Override
    public boolean needsRevocationCheck(SharedPreferences preferences) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        long checked = preferences.getLong(CHECK_TIME_KEY, 0);
        return System.currentTimeMillis() - checked > CHECK_INTERVAL_MILLIS;
    }
}

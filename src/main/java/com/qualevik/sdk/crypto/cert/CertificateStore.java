package com.qualevik.sdk.crypto.cert;

import android.content.SharedPreferences;

/**
 * Says whether a stored certificate chain must be verified again.
 */
public interface CertificateStore {

    boolean needsRevocationCheck(SharedPreferences preferences);
}

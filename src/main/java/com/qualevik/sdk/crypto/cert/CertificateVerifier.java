package com.qualevik.sdk.crypto.cert;

import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Verifies a DER certificate chain (leaf first) against DER root certificates; throws when the
 * chain does not lead to one of the roots.
 */
public interface CertificateVerifier {

    void verify(byte[][] chain, byte[][] roots, Bundle params) throws Exception;

    /**
     * Also records the time of the check in the preferences (see CertificateStore).
     */
    void verify(byte[][] chain, byte[][] roots, SharedPreferences preferences) throws Exception;
}

/*
 * Checks a DER certificate chain against DER roots with the platform's PKIX validator, with
 * revocation checking turned off. The roots become trust anchors, and chain certificates equal to
 * a root are left out of the path. A failed validation is rethrown with the key alias in its
 * message. The SharedPreferences overload runs the same check and, only if it succeeds, stores the
 * current time under the key DefaultCertificateStore reads.
 */
package com.qualevik.sdk.crypto.cert;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * PKIX verification of the certificate chain of the key named by the key alias. Revocation lists
 * are not fetched; CertificateStore decides when a stored chain is verified again.
 */
public class KeyPairProvider implements CertificateVerifier {

    /**
     * Used only to name the key in the error message.
     */
    private String keyAlias;

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public void setKeyId(String keyId) {
        setKeyAlias(keyId);
    }

    @Override
    public void verify(byte[][] chain, byte[][] roots, Bundle params) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        Set<TrustAnchor> anchors = new HashSet<>();
        List<X509Certificate> rootCertificates = new ArrayList<>();
        for (byte[] root : roots) {
            X509Certificate certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(root));
            rootCertificates.add(certificate);
            anchors.add(new TrustAnchor(certificate, null));
        }
        // A root sent along with the chain is the anchor, not part of the path.
        List<X509Certificate> path = new ArrayList<>();
        for (byte[] der : chain) {
            X509Certificate certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
            // X509Certificate equality compares encodings, so a root repeated in the chain is
            // found even though it was parsed from separate bytes.
            if (!rootCertificates.contains(certificate)) {
                path.add(certificate);
            }
        }
        PKIXParameters parameters = new PKIXParameters(anchors);
        parameters.setRevocationEnabled(false);
        try {
            CertPathValidator.getInstance("PKIX").validate(factory.generateCertPath(path), parameters);
        } catch (Exception e) {
            throw new Exception("Certificate chain of " + keyAlias + " not verified: " + e.getMessage(), e);
        }
    }

    @Override
    public void verify(byte[][] chain, byte[][] roots, SharedPreferences preferences) throws Exception {
        // If verification throws, the exception propagates before the time is written, so the last
        // check time stays unchanged.
        verify(chain, roots, (Bundle) null);
        preferences.edit().putLong(DefaultCertificateStore.CHECK_TIME_KEY, System.currentTimeMillis()).apply();
    }
}

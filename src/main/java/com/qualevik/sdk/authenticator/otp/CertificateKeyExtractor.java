/*
 * Reads a JSON array of Base64 certificates from the bundle's "ootpKeyChain" entry, parses the
 * first as an X.509 certificate and returns its public key. When the SDK init arguments hold a
 * root certificate, the chain and root are first passed to the verifier, and any exception it
 * throws propagates before the key is returned; otherwise only a warning is logged.
 */
package com.qualevik.sdk.authenticator.otp;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import com.qualevik.sdk.authenticator.SdkBootstrap;
import com.qualevik.sdk.authenticator.loader.BundleUtils;
import com.qualevik.sdk.crypto.cert.CertificateVerifier;
import com.qualevik.sdk.crypto.cert.KeyPairProvider;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateKeyExtractor {

    private CertificateVerifier verifier;

    public PublicKey getPublicKey(Bundle extra) throws Exception {

        // The verifier is created once per extractor, on the first call, with a fixed key id.
        if (verifier == null) {
            KeyPairProvider provider = new KeyPairProvider();
            provider.setKeyId("com.qualevik.sdk.otp.spkId");
            verifier = provider;
        }

        String certificateChain = BundleUtils.getString(extra, "ootpKeyChain", null);
        // A missing chain gives null rather than an exception, leaving the caller to decide.
        return certificateChain == null ? null : extractPublicKey(certificateChain);
    }

    private PublicKey extractPublicKey(String certificateChain) throws Exception {

        // The leaf key is parsed before verification, so a malformed first certificate fails
        // before the verifier runs.
        byte[][] chain = decodeCertificateChain(certificateChain);
        PublicKey leafPublicKey = parseLeafPublicKey(chain);
        byte[][] rootCert = getRootCertificate();
        if (rootCert != null) {
            verifier.verify(chain, rootCert, SdkBootstrap.getInstance().getInitArgs());
        } else {
            Log.w("DAON", "No OOTP root certificate supplied.");
        }

        return leafPublicKey;
    }

    private byte[][] decodeCertificateChain(String certificateChain) {

        Gson gson = new Gson();
        // The value must be a JSON array of strings; a two-element array becomes two byte rows in
        // the same order.
        String[] encodedChain = gson.fromJson(certificateChain, String[].class);
        byte[][] chain = new byte[encodedChain.length][];

        int i = 0;
        for (String encoded : encodedChain) {
            // Chain entries use the URL-safe Base64 alphabet, while the root certificate below is
            // decoded with the default one.
            chain[i++] = Base64.decode(encoded, Base64.URL_SAFE);
        }

        return chain;
    }

    private PublicKey parseLeafPublicKey(byte[][] chain) throws Exception {

        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // Only the first entry is parsed here; the rest reach only the verifier.
        X509Certificate certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(chain[0]));

        return certificate.getPublicKey();
    }

    private byte[][] getRootCertificate() {

        Bundle initArgs = SdkBootstrap.getInstance().getInitArgs();
        String encodedCertificate = BundleUtils.getString(initArgs, "com.qualevik.sdk.ootp.rootCert", null);

        if (encodedCertificate == null) {
            return null;
        }

        // The single root certificate is wrapped as a one-row array to match the chain's shape.
        byte[] rootCertificate = Base64.decode(encodedCertificate, Base64.DEFAULT);
        return new byte[][]{rootCertificate};
    }
}

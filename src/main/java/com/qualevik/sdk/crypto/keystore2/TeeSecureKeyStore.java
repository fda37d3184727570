/*
 * Implements SecureKeyStore by forwarding key operations to the external trust library's command
 * interface held by ExternalCryptoFramework. The constructor refuses to build unless that
 * framework was initialized and found compatible. It then reads the algorithm, curve and logging
 * options from a bundle. Signing, key-pair generation and public-key lookup go through a ParamSpec
 * built from the key name and algorithm, while existence checks and deletion pass the raw name.
 * Symmetric key generation, encryption, decryption and Signature objects are not offered.
 */
package com.qualevik.sdk.crypto.keystore2;

import android.os.Bundle;
import android.util.Log;

import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.exception.CryptoException;
import com.qualevik.sdk.crypto.external.ExternalCryptoFramework;
import com.hypr.crypto.ParamSpec;
import com.hypr.crypto.TrustedCommandException;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;

public class TeeSecureKeyStore implements SecureKeyStore {

    private String algorithm;
    private int curve;
    private boolean debugEnabled;

    public TeeSecureKeyStore(Bundle props) throws CryptoException, NoSuchAlgorithmException {

        // Defaults used when the bundle is null, since initFromBundle calls setAlgorithm only for
        // a non-null bundle; curve id 1 is what toCurveId returns for secp256r1.
        this.algorithm = "EC";
        this.curve = 1;

        // Checked in this order, so an uninitialized framework is reported before incompatibility;
        // compatible becomes true only after a successful install.
        if (ExternalCryptoFramework.getInstance().isInitialized() == false) {
            throw new CryptoException("The external crypto Framework has not been initialized.");
        }

        if (ExternalCryptoFramework.getInstance().isCompatible() == false) {
            throw new CryptoException("This device is not compatible with the external crypto Framework.");
        }

        initFromBundle(props);
    }

    /**
     * Only secp256r1 is recognised, mapping to id 1; any other name, e.g. secp384r1, throws
     * NoSuchAlgorithmException, and a null name makes the string switch throw
     * NullPointerException.
     */
    private int toCurveId(String curve) throws NoSuchAlgorithmException {
        switch (curve) {
            case "secp256r1":
                return 1;
            default:
                throw new NoSuchAlgorithmException("Unknown EC curve: " + curve);
        }
    }

    private void setAlgorithm(String algorithm, String curve) throws NoSuchAlgorithmException {
        switch (algorithm) {
            case "EC":
                // toCurveId runs before either field is assigned, so an unknown curve leaves both
                // algorithm and curve unchanged.
                this.curve = toCurveId(curve);
                break;
            // RSA leaves the curve field as it was; toParamSpec does not read it for RSA.
            case "RSA":
                //NO-OP (use default)
                break;
            default:
                throw new NoSuchAlgorithmException("Algorithm not supported: " + algorithm);
        }
        // Reached only for EC or RSA, so algorithm holds one of those two names after
        // construction.
        this.algorithm = algorithm;
    }

    private void logMessage(String message) {
        if (debugEnabled) {
            Log.d(ExternalCryptoFramework.LOG_TAG, message);
        }
    }

    @Override
    public boolean containsKey(String keyName) throws Exception {
        logMessage("hasKey: keyname: " + keyName);
        // Existence is checked by raw name without a ParamSpec, so the algorithm setting does not
        // affect the result.
        return ExternalCryptoFramework.getInstance().getTrustCommand().exists(keyName);
    }

    @Override
    public byte[] sign(String keyName, byte[] bytes) throws Exception {
        logMessage("sign: keyname: " + keyName);
        return ExternalCryptoFramework.getInstance().getTrustCommand().sign(toParamSpec(keyName), bytes);
    }

    @Override
    public byte[] encrypt(String keyName, byte[] data) throws Exception {
        // encrypt, generateKey, getSignature and decrypt all throw UnsupportedOperationException;
        // callers can tell this store apart by getType returning TEE.
        throw new UnsupportedOperationException("The external crypto library does not support the SecureKeyStore.encrypt operation");
    }

    @Override
    public void generateKey(String keyName, Bundle params) throws Exception {
        throw new UnsupportedOperationException("The external crypto library does not support the SecureKeyStore.createSecretKey operation");
    }

    @Override
    public void generateKeyPair(String keyName, Bundle bundle) throws Exception {

        logMessage("createKeyPair: keyname: " + keyName);

        // Generation is skipped when a key of that name already exists, so repeated calls keep the
        // first key; delete it first to get a new one.
        if (containsKey(keyName)) {
            return;
        }

        logMessage("Keystore: Algorithm: " + this.algorithm);

        if (this.algorithm.equals("EC")) {
            logMessage("Curve: " + this.curve);
        }

        ExternalCryptoFramework.getInstance().getTrustCommand().generateKeyPair(toParamSpec(keyName));
    }

    @Override
    public Signature getSignature(String keyName) throws Exception {
        throw new UnsupportedOperationException("The external crypto library does not support the SecureKeyStore.getSignature operation");
    }

    @Override
    public byte[] decrypt(String keyName, byte[] data) throws Exception {
        throw new UnsupportedOperationException("The external crypto library does not support SecureKeyStore.decrypt operation");
    }

    @Override
    public PublicKey getPublicKey(String keyName) throws Exception {

        PublicKey publicKey = null;

        logMessage("getPublicKey: keyname: " + keyName);

        try {
            // A TrustedCommandException is logged and swallowed, so a missing key yields null
            // rather than an exception; NoSuchAlgorithmException from toParamSpec and other
            // exceptions still propagate.
            publicKey = ExternalCryptoFramework.getInstance().getTrustCommand().getPublicKey(toParamSpec(keyName));
        } catch (TrustedCommandException e) {
            logMessage("Failed to get TEE public key: " + e.getMessage());
        }

        return publicKey;
    }

    @Override
    public boolean deleteKey(String keyName) throws Exception {
        logMessage("removeKey: keyname: " + keyName);
        return ExternalCryptoFramework.getInstance().getTrustCommand().delete(keyName);
    }

    @Override
    public String getType() {
        return "TEE";
    }

    protected void initFromBundle(Bundle bundle) throws NoSuchAlgorithmException {

        //Determine if logging is enabled
        boolean loggingEnabled = ExternalCryptoFramework.getInstance().isDebugEnabled();
        this.debugEnabled = loggingEnabled;

        if (bundle != null) {

            if (!loggingEnabled) {
                this.debugEnabled = bundle.getBoolean(ExternalCryptoFramework.LOG_EXTRA_KEY, false);
            }

            // Missing entries fall back to EC with secp256r1, so a bundle holding only the log
            // flag ends with algorithm EC and curve 1.
            String algorithm = bundle.getString("key.property.algorithm", "EC");
            String curve = bundle.getString("key.property.curve", "secp256r1");
            setAlgorithm(algorithm, curve);
        }
    }

    /**
     * EC specs use the curve id for secp256r1 (1); RSA specs use the library's 2048-bit size
     * constant. The default branch cannot be reached while setAlgorithm guards the field.
     */
    private ParamSpec toParamSpec(String keyName) throws NoSuchAlgorithmException {

        ParamSpec result = null;

        switch (algorithm) {
            case "EC":
                result = ParamSpec.newEc(toCurveId("secp256r1"), keyName);
                break;
            case "RSA":
                result = ParamSpec.newRsa(ParamSpec.KEYSIZE_RSA_2048, keyName);
                break;
            default:
                throw new NoSuchAlgorithmException("Algorithm not supported: " + algorithm);
        }

        return result;
    }

    @Override
    public String getKeyAttestation(String keyName) throws Exception {
        // Returns null for every key; this store produces no attestation.
        return null;
    }
}

/*
 * Manages one named signing key pair in a secure key store and signs a challenge with it. The
 * constructor turns flag bits into key properties and builds the store through the factory. Unless
 * flag bit 2 is set, it then runs a diagnostic sweep over every AndroidKeyStore entry, which can
 * delete entries, and generates the key if it is absent, taking a probe-key detour on Huawei
 * devices. Callers then call setChallenge and signWithCallback, which checks preconditions and
 * reports either the signature bytes or a numeric error code to the callback. Debug findings go to
 * DebugLogger, which the sweep resets first.
 */
package com.qualevik.sdk.device;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;
import android.util.Log;

import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.device.fingerprint.FingerprintManagerAuthenticator;
import com.qualevik.sdk.device.logging.DebugLogger;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;
import java.util.UUID;

public class KeyPairSigner {

    /**
     * Used to resolve error strings and passed to the fingerprint probe during Huawei key
     * creation.
     */
    Context context;
    /**
     * Set once in the constructor; every key lookup, generation, signing and attestation call goes
     * through it.
     */
    protected SecureKeyStore keyProvider;
    private String keyName;
    /**
     * Null until setChallenge is called; signWithCallback rejects a null or empty value with code
     * 1004.
     */
    private byte[] challenge;
    /**
     * Kept as passed to the constructor; createKeyWithHuaweiPatch reads bit 8 from it through
     * getFlags.
     */
    private int flags;

    /**
     * Throws whatever the factory or key generation throws, so a caller gets no instance when the
     * key cannot be created.
     */
    public KeyPairSigner(Context context, String keyName, int flags, Bundle params) throws Exception {

        this.context = context;
        this.keyName = keyName;
        this.flags = flags;

        // Key properties are taken from the flag bits.
        String algorithm = (flags & 0x10) != 0 ? "EC" : "RSA";
        boolean authRequired = (flags & 4) != 0;
        boolean invalidateOnEnroll = (flags & 0x40) != 0;
        boolean useCryptoObject = (flags & 8) != 0;

        // Apply the required properties
        Bundle keyParams = new Bundle();
        keyParams.putBoolean("key.property.authentication.required", authRequired);
        keyParams.putBoolean("key.property.biometric.enroll.invalidate", invalidateOnEnroll);
        keyParams.putBoolean("key.property.use.crypto.object", useCryptoObject);
        keyParams.putString("key.property.algorithm", algorithm);
        // putAll runs after the flag-derived entries, so a caller value under the same key name
        // replaces the one derived from the flags.
        if (params != null) {
            keyParams.putAll(params);
        }

        this.keyProvider = SecureStorageFactory.createNamedKeyStore(context, null, keyParams);

        // Bit 2 set means the key is not created here.
        if ((flags & 2) == 0) {

            // The sweep runs before the existence check, so any entry it deletes is already gone
            // when containsKey is asked.
            validateKeys();

            if (!keyProvider.containsKey(keyName)) {

                // The key needs to be created. Check if the HUAWEI patch is required.
                String manufacturer = Build.MANUFACTURER;

                // The probe path is taken only when all three conditions hold; otherwise the key
                // is generated directly with the same parameters.
                if (manufacturer.toLowerCase().contains("huawei") && authRequired && invalidateOnEnroll) {
                    createKeyWithHuaweiPatch(keyName, keyParams);
                }
                else {
                    keyProvider.generateKeyPair(keyName, keyParams);
                }
            }
        }
    }

    /**
     * Returns null for entries that are not private keys, such as secret-key or certificate-only
     * entries.
     */
    private KeyInfo findKeyInfo(KeyStore keyStore, String alias) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidKeySpecException {
        KeyInfo keyInfo = null;
        Key key = keyStore.getKey(alias, null);
        if (key instanceof PrivateKey) {
            // Get the key information.
            keyInfo = readKeyInfo((PrivateKey)key);
        }
        return keyInfo;
    }

    private KeyInfo readKeyInfo(PrivateKey privateKey) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException {
        // KeyInfo can only be read through the AndroidKeyStore provider's KeyFactory, using the
        // key's own algorithm name.
        KeyFactory factory = KeyFactory.getInstance(privateKey.getAlgorithm(), "AndroidKeyStore");
        return factory.getKeySpec(privateKey, KeyInfo.class);
    }

    private void logKeyInfo() {
        // Limited to API 24 and later because isInvalidatedByBiometricEnrollment is only available
        // from that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

                // An AndroidKeyStore KeyStore must be loaded before aliases can be listed; null
                // means no load parameters.
                keyStore.load(null);

                Enumeration < String > aliases = keyStore.aliases();

                while (aliases.hasMoreElements()) {

                    String alias = aliases.nextElement();
                    // The per-alias try lets one unreadable entry be logged without stopping the
                    // enumeration of the rest.
                    try {
                        KeyInfo keyInfo = findKeyInfo(keyStore, alias);
                        if (keyInfo != null) {
                            if (keyInfo.isUserAuthenticationRequired()) {
                                DebugLogger.log("Key pair: " + alias + ": User authentication required");
                            }
                            if (keyInfo.isInvalidatedByBiometricEnrollment()) {
                                DebugLogger.log("Key pair: " + alias + ": Biometrics");
                            }
                            if (keyInfo.isInsideSecureHardware()) {
                                DebugLogger.log("Key pair: " + alias + ": Hardware");
                            }
                            else {
                                DebugLogger.log("Key pair: " + alias + ": Software");
                            }
                        }
                    }
                    catch (Exception e) {
                        DebugLogger.log("Key pair: " + alias + ": Exception: " + e.getMessage());
                    }
                }
            }
            catch (Exception e) {
                DebugLogger.log("Key pair validation failed: " + e.getMessage());
            }
        }
    }

    /**
     * Generates a throwaway key under a random UUID name, runs a fingerprint probe with it,
     * deletes it, and only then generates the real key under realKeyName with the same parameters.
     */
    private void createKeyWithHuaweiPatch(String realKeyName, Bundle params) throws Exception {

        Log.i("DAON", "HUAWEI Patch.");

        // Create the key.
        String keyName = UUID.randomUUID().toString();
        keyProvider.generateKeyPair(keyName, params);

        try {
            // Attempt to use the fingerprint sensor with the new key.
            Signature signature = null;

            // A Signature is obtained only on API 23 and later when flag bit 8 is set; otherwise
            // the probe receives null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (getFlags() & 8) != 0) {
                signature = keyProvider.getSignature(keyName);
            }

            FingerprintManagerAuthenticator.probeFingerprint(context, signature);
        }
        catch (Exception e) {
            DebugLogger.log("Patch Exception: " + e.getMessage());
        }

        // Remove the probe key.
        keyProvider.deleteKey(keyName);

        // Now create the real key.
        keyProvider.generateKeyPair(realKeyName, params);
    }

    /**
     * Any store exception is reported as no key rather than thrown, so signWithCallback can turn
     * it into error 1003.
     */
    private boolean hasPrivateKey() {

        boolean hasKey = false;

        try {
            hasKey = keyProvider.containsKey(keyName);
        }
        catch (Exception e) {
            DebugLogger.log("PrivateKey Exception: " + e.getMessage());
            hasKey = false;
        }

        return hasKey;

    }

    /**
     * Counts the public key as present only if the provider returns a non-null key; exceptions are
     * logged and count as absent.
     */
    private boolean hasPublicKey() {

        boolean hasKey = false;

        try {
            hasKey = keyProvider.getPublicKey(keyName) != null;
        }
        catch (Exception e) {
            DebugLogger.log("PublicKey Exception: " + e.getMessage());
            hasKey = false;
        }

        return hasKey;

    }

    protected String getResourceString(int resourceId) {
        return context.getResources().getString(resourceId);
    }

    /**
     * Preconditions are checked in a fixed order, challenge (1004), then public key (1005), then
     * private key (1003), and only the first failure is reported. On success the callback receives
     * the raw signature bytes.
     */
    void signWithCallback(Signature signature, AuthenticationCallback callback) {

        if (challenge == null || challenge.length == 0) {

            callback.onError(1004,
                    getResourceString(R.string.error_no_challenge));

            return;
        }

        if (!hasPublicKey()) {

            callback.onError(1005,
                    getResourceString(R.string.error_no_keys));

            return;
        }

        if(!hasPrivateKey()) {

            callback.onError(1003,
                    getResourceString(R.string.error_no_private_key));

            return;
        }

        byte[] result = null;

        // On API 23+ the given Signature is used; earlier releases use the provider's
        // sign instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Proceed with signing.
            try {
                result = signChallenge(signature, challenge);
            }
            catch (Exception e) {
                // Errors map to codes: a permanently invalidated key gives 1007, a
                // UserNotAuthenticatedException gives 1008, any other message containing "user not
                // authenticated" gives 1007, and everything else gives 1006.
                if (e instanceof KeyPermanentlyInvalidatedException) {
                    callback.onError(1007,
                            getResourceString(R.string.error_keys_invalidated));
                }
                else if (e instanceof  UserNotAuthenticatedException) {
                    callback.onError(1008,
                            getResourceString(R.string.error_user_not_authenticated));
                }
                else if (e.getMessage() != null && e.getMessage().contains("user not authenticated")) {
                    callback.onError(1007,
                            getResourceString(R.string.error_keys_invalidated));
                }
                else {
                    callback.onError(1006,
                            getResourceString(R.string.error_sign));
                }
            }
        }
        else {
            // Use non-Android supplied encrypt/decrypt methods.
            try {
                // Here the signature argument is ignored and only the provider's sign is used.
                result = keyProvider.sign(keyName, challenge);
            }
            catch (Exception ex) {
                callback.onError(1006,
                        getResourceString(R.string.error_sign));
            }
        }
        // onSuccess fires only for a non-null result, so a null result without an exception
        // reaches neither callback method.
        if (result != null) {
            callback.onSuccess(result);
        }
    }

    /**
     * Inspects every alias in AndroidKeyStore, not just keyName, logs its state, and deletes
     * entries whose problem weight exceeds one. Failures are logged and never thrown.
     */
    public void validateKeys() {

        DebugLogger.reset();

        // DEBUG: Enumerate and test Android keys.
        logKeyInfo();

        int keyCount = 0;

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

            keyStore.load(null);

            Enumeration < String > aliases = keyStore.aliases();

            while (aliases.hasMoreElements()) {

                keyCount++;

                String alias = aliases.nextElement();

                // Weight of the problems found; keys above one are removed.
                int keyProblems = 0;

                // A missing certificate sets the weight to 1 and a failing containsKey sets it to
                // 2, replacing any earlier value. A getKey exception then adds 1. For example, a
                // missing certificate plus a getKey exception gives 2 and the entry is deleted,
                // while a missing certificate alone gives 1 and the entry is kept.
                try {

                    Certificate certificate = keyStore.getCertificate(alias);

                    // Check for available public key.
                    if (certificate != null) {
                        PublicKey publicKey = certificate.getPublicKey();
                        if (publicKey != null) {
                            DebugLogger.log("Key pair: " + alias + ": Has public key (" + publicKey.getAlgorithm() + ")");
                        }
                    } else {
                        DebugLogger.log("Key pair: " + alias + ": No public key certificate");
                        keyProblems = 1;
                    }

                    // Check for availability using the secure keyprovider API.
                    try {
                        boolean hasKey = keyProvider.containsKey(alias);
                        DebugLogger.log("Key pair: " + alias + ": HasKey: " + (hasKey ? "Yes" : "No"));
                    } catch (Exception e) {
                        DebugLogger.log("Key pair: " + alias + ": HasKey: Failed");
                        keyProblems = 2;
                    }

                    // Check for an available private key.
                    PrivateKey privateKey = null;
                    try {
                        Key key = keyStore.getKey(alias, null);
                        if (key instanceof PrivateKey) {
                            privateKey = (PrivateKey) key;
                        }
                    } catch (Exception e) {
                        DebugLogger.log("Key pair: " + alias + ": Exception: " + e.getMessage());
                        keyProblems++;
                    }

                    if (privateKey != null) {

                        DebugLogger.log("Key pair: " + alias + ": Has private key (" + privateKey.getAlgorithm() + ")");

                        // Attempt to sign some data with the private key.
                        String algorithm = privateKey.getAlgorithm().equals("EC") ?
                                "SHA256withECDSA" : "SHA256withRSA";
                        Signature signature = Signature.getInstance(algorithm);

                        // The test signature over the bytes of "TEST" only produces log output.
                        // Exceptions from it, including those for keys that need user
                        // authentication, are caught below and do not raise the problem weight.
                        signature.initSign(privateKey, new SecureRandom());
                        signature.update("TEST".getBytes());

                        byte[] result = signature.sign();

                        if (result != null) {
                            DebugLogger.log("Key pair: " + alias + ": Sign OK");
                        }
                        else {
                            DebugLogger.log("Key pair: " + alias + ": Sign failed");
                        }
                    }
                }
                catch (InvalidKeyException e) {
                    DebugLogger.log("Key pair: " + alias + ": Exception: " + e.getMessage());
                }
                catch (Exception e) {
                    if (e.getMessage() != null && e.getMessage().contains("Key user not authenticated")) {
                        DebugLogger.log("Key pair: " + alias + ": Sign: This key requires authentication.");
                    }
                    else {
                        DebugLogger.log("Key pair: " + alias + ": Exception: " + e.getMessage());
                    }
                }

                // This check runs after the per-alias try, so the deletion decision depends only
                // on the weight gathered before any signing failure.
                if (keyProblems > 1) {
                    // Remove the problem key.
                    Log.i("DAON", "Key pair: " + alias + ": Attempt to remove key...");
                    // An exception here is caught by the outer handler, which ends the sweep for
                    // all remaining aliases.
                    keyStore.deleteEntry(alias);
                }
            }

            DebugLogger.log("Key count: " + keyCount);
        }
        catch (Exception e) {
            DebugLogger.log("Key pair validation failed: " + e.getMessage());
        }
    }

    /**
     * With a null Signature the challenge goes to keyProvider.sign under keyName. Otherwise the
     * Signature must already be initialised for signing, and sign() resets it for reuse.
     */
    public byte[] signChallenge(Signature signature, byte[] challenge) throws Exception {

        byte[] signedChallenge = null;

        if (signature == null) {
            signedChallenge = keyProvider.sign(keyName, challenge);
        }
        else {
            signature.update(challenge);
            signedChallenge = signature.sign();
        }

        return signedChallenge;
    }

    /**
     * Returns a fixed platform label.
     */
    public String getPlatformName() {
        return "OS";
    }

    /**
     * Uses the alias argument as given rather than keyName.
     */
    public String getKeyAttestation(String alias) throws Exception {
        return keyProvider.getKeyAttestation(alias);
    }

    public String getKeyName() {
        return keyName;
    }

    /**
     * Reports the type of whichever store the factory created in the constructor.
     */
    public String getProviderName() {
        return keyProvider.getType();
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Gives the same answer as hasPrivateKey under a different log prefix: true only if the
     * provider reports keyName, and false on any exception.
     */
    public boolean hasKeys() {

        boolean hasKeys = false;

        try {
            hasKeys = keyProvider.containsKey(keyName);
        } catch (Exception e) {
            DebugLogger.log("HasKeys Exception: " + e.getMessage());
            hasKeys = false;
        }

        return hasKeys;
    }

    /**
     * Stores the array reference itself, so later changes to the caller's array affect the bytes
     * that get signed.
     */
    public void setChallenge(byte[] challenge) {
        this.challenge = challenge;
    }

}

/*
 * Initializes the crypto layer's shared state and answers questions about it. init resets every
 * flag, configures the crypto providers and reads the algorithm and caching options. When an
 * external TEE framework is present on a supported OS, init waits for that framework's
 * asynchronous start before calling finishInit; otherwise it calls finishInit at once. finishInit
 * probes for hardware-backed keys with a throwaway Android Keystore key pair, marks the manager
 * initialized and re-encrypts stored files, reporting the outcome through a single callback call.
 * The factories in this package check isInitialized and read getCipherAlgorithm.
 */
package com.qualevik.sdk.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.qualevik.sdk.crypto.keystore.CryptoSetup;
import com.qualevik.sdk.crypto.keystore.SdkVersionCheck;
import com.qualevik.sdk.crypto.protection.FileReencryptor;
import com.qualevik.sdk.crypto.external.ExternalCryptoAvailability;
import com.qualevik.sdk.crypto.external.ExternalCryptoFramework;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;

/***
 * 
 * CryptoManager provides initialize functionality for the crypto SDK.
 * <p/>
 * Call init with the relevant information to start the crypto SDK.
 *
 */
public class CryptoManager {
    
    /**
     * The only algorithm name the key protector and local cipher factories accept; any other value
     * makes them throw.
     */
    public static String DEFAULT_ALGORITHM = "AES";

    /**
     * Parameter key for the local cipher algorithm.
     */
    private static String cipherAlgorithmKey = "cipherAlgorithm";
    /**
     * Parameter key for the cipher key caching option.
     */
    private static String cipherKeyCachedKey = "cipherKeyCached";

    /**
     * Eager singleton. The flags below are shared by every caller and rewritten by each init.
     */
    private static CryptoManager instance = new CryptoManager();

    private String cipherAlgorithm = DEFAULT_ALGORITHM;
    private boolean cacheEnabled = true;
    private boolean initialized;
    private boolean hardwareKeySupported;
    private boolean attestationSupported;
    private boolean teeBacked;

    public interface CryptoInitCallback {
        void onComplete(Throwable t);
    }

    /**
     * Called once per init, either directly or from the TEE framework's callback. A non-null error
     * is passed through and the manager stays uninitialized. Without one, a Throwable from
     * re-encryption is reported instead, and by then initialized has already been set true.
     */
    private void finishInit(Context applicationContext, CryptoInitCallback callback, Throwable error) {
        if (error == null) {
            try {
                hardwareKeySupported = checkHardwareKeySupport();
                initialized = true;
                FileReencryptor.reencryptAll(applicationContext);
            } catch (Throwable e) {
                callback.onComplete(e);
                return;
            }
        }
        callback.onComplete(error);
    }

    /**
     * Without params, both options keep the defaults set by init.
     */
    private void readOptions(Bundle params) {
        if (params != null) {
            cipherAlgorithm = params.getString(cipherAlgorithmKey, DEFAULT_ALGORITHM);
            // Bundle.getBoolean expects a boolean-typed entry. A string such as "false" under this
            // key is not parsed, and true is used.
            cacheEnabled = params.getBoolean(cipherKeyCachedKey, true);
        }
    }

    /**
     * Returns true only if a temporary EC P-256 key generated in the Android Keystore reports that
     * it lives in secure hardware; any exception along the way yields false. As a side effect it
     * sets attestationSupported when a key with an attestation challenge could be generated.
     */
    private boolean checkHardwareKeySupport() {
        boolean ret = false;
        if (SdkVersionCheck.isSupported()) {
            try {
                // Generate a random keystore alias.
                String label = UUID.randomUUID().toString();

                // Create asymmetric key pair generator.
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");

                // Build key generation parameters with the label.
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(label, KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setUserAuthenticationRequired(false);
                // From Nougat on, the first attempt asks for an attestation certificate, which
                // needs a challenge.
                if (SdkVersionCheck.isNougatOrAbove()) {
                    Log.d("AUTHSDK", "Android N and above: Try key attestation");
                    // Key attestation requires a challenge.
                    byte[] cha = new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};
                    builder.setAttestationChallenge(cha);
                }

                // Initiate the key generator with parameters.
                generator.initialize(builder.build());

                // Declared outside the try so the fallback path below can assign it too.
                KeyPair keypair = null;
                try {
                    // Generate key.
                    keypair = generator.generateKeyPair();
                    if (SdkVersionCheck.isNougatOrAbove()) {
                        Log.d("AUTHSDK", "Android N and above: Key with attestation generated successfully. Attestation supported.");
                        attestationSupported = true;
                    }
                } catch (Exception e1) {
                    Log.e("AUTHSDK", "Generate key exception", e1);
                    // Only on Nougat and above is a failure retried, using a fresh generator and
                    // the same builder with the challenge removed. If that also fails, the
                    // exception reaches the outer catch and the result is false. Below Nougat the
                    // first failure is rethrown the same way.
                    if (SdkVersionCheck.isNougatOrAbove()) {
                        Log.d("AUTHSDK", "Android N and above: Generate key with key attestation failed. Try without key attestation");
                        // Key attestation not supported.
                        builder.setAttestationChallenge(null);
                        try {
                            // Re-generate key without attestation.
                            generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                            generator.initialize(builder.build());
                            keypair = generator.generateKeyPair();
                            Log.d("AUTHSDK", "Android N and above: Key without attestation generated successfully. Attestation not supported.");
                        } catch (Exception e2) {
                            Log.e("AUTHSDK", "Generate key without attestation exception", e2);
                            throw e2;
                        }
                    } else {
                        Log.e("AUTHSDK", "Throw exception");
                        throw e1;
                    }
                }

                // Try getting a KeySpec interface into the key's representation.
                KeyFactory factory = KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                // KeyInfo is obtained through the Keystore's own KeyFactory because Android
                // Keystore private keys do not expose their material.
                KeyInfo keyInfo = factory.getKeySpec(keypair.getPrivate(), KeyInfo.class);
                // If this key was created in secure hardware, then it is hardware-backed.
                boolean inHardware = keyInfo.isInsideSecureHardware();
                Log.d("AUTHSDK", "Asym key in hardware: " + inHardware);

                // Wipe the temporary key.
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                // The Keystore must be loaded before entries can be deleted. Removing the random
                // alias keeps probe keys from piling up.
                ks.load(null);
                ks.deleteEntry(label);
                ret = inHardware;
            } catch (Exception e) {
                Log.e("AUTHSDK", "Failed to check for hardware OS key support.", e);
            }
        }
        return ret;
    }

    private CryptoManager() {
    }

    public static CryptoManager getInstance() {
        return instance;
    }

    public String getCipherAlgorithm() {
        return cipherAlgorithm;
    }

    /**
     * Resets every flag first, so isInitialized reads false from here until finishInit succeeds.
     * Options left out of params fall back to their defaults rather than keeping earlier values.
     */
    public void init(final Context applicationContext, Bundle params, final CryptoInitCallback callback) {
        initialized = false;
        hardwareKeySupported = false;
        attestationSupported = false;
        teeBacked = false;
        cacheEnabled = true;
        cipherAlgorithm = DEFAULT_ALGORITHM;

        // Configure crypto implementations.
        CryptoSetup.configure();

        readOptions(params);

        boolean tee = ExternalCryptoAvailability.isAvailable();
        Log.d("AUTHSDK", "Ext TEE? " + tee);
        // Both conditions are needed. Otherwise the external framework is skipped and teeBacked
        // stays false.
        if (tee && SdkVersionCheck.isSupported()) {
            ExternalCryptoFramework.getInstance().initialize(applicationContext, params, new CryptoInitCallback() {
                @Override
                public void onComplete(Throwable t) {
                    if (t != null) {
                        Log.e("AUTHSDK", "TEE crypto framework failed to initialize.", t);
                    }
                    // teeBacked reflects the framework's compatibility even when its
                    // initialization reported an error.
                    teeBacked = ExternalCryptoFramework.getInstance().isCompatible();
                    finishInit(applicationContext, callback, t);
                }
            });
        } else {
            finishInit(applicationContext, callback, null);
        }
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public boolean isTeeBacked() {
        return teeBacked;
    }

    public boolean isHardwareKeySupported() {
        return hardwareKeySupported;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isAttestationSupported() {
        return attestationSupported;
    }

    /**
     * Deletes the locally stored key files and the related preference entries.
     */
    public void clearStoredKeys(Context context) throws Exception {
        // Clear keys.
        String[] files = context.fileList();
        // Only the app's private files directory is scanned: key files are matched by their
        // .public or .private suffix, along with three fixed data file names.
        for (String file : files) {
            if (file.endsWith(".public") || file.endsWith(".private")) {
                context.deleteFile(file);
            }
            if (file.equals("s1.dat") || file.equals("s2.dat") || file.equals("s3.dat")) {
                context.deleteFile(file);
            }
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        // Clear legacy key handles.
        edit.remove("daon.cipher.2");
        // Clear revocation check time.
        edit.remove("revocation.check.time");
        // commit writes synchronously, so the entries are gone when this method returns.
        edit.commit();
    }

}

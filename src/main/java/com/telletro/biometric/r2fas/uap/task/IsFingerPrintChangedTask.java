/*
 * Detects fingerprint enrollment changes on API 23 and later through an Android Keystore AES key
 * that requires user authentication. refresh() creates the "default_key" key while fingerprints
 * are enrolled. process() later tries to initialise an encrypt cipher with that key. The Keystore
 * throws KeyPermanentlyInvalidatedException once the key is invalidated, such as after a new
 * fingerprint is enrolled, and that is reported as true. If no key exists yet, process() creates
 * one when a PROFILE_ID preference is stored, and reports false. sharedPreferences is loaded only
 * in process(), and initCipher() reads it when the key is missing.
 */
package com.telletro.biometric.r2fas.uap.task;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class IsFingerPrintChangedTask {

    /**
     * Set in process(). initCipher() reads it only on the missing-key path.
     */
    private SharedPreferences sharedPreferences = null;
    private Context mContext;
    /**
     * createKey() loads this instance, while initCipher() replaces it with a freshly fetched one.
     */
    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;
    /**
     * AES/CBC/PKCS7, matching the only block mode and padding that createKey() allows for the key.
     */
    private Cipher mCipher;
    /**
     * Holds the generated key, or the loaded one when initCipher() finds it still null.
     */
    private SecretKey mSecretKey;

    public IsFingerPrintChangedTask(Context mContext) {
        this.mContext = mContext;
        // Each lookup fails on its own. A failure is printed and leaves that field null.
        try {
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        try {
            mKeyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            e.printStackTrace();
        }
        try {
            mCipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated with fingerprint.
     */
    private void createKey() {
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // AndroidKeyStore takes no input stream, so it is loaded with null. Generating
                // under the same alias replaces any existing entry, which is how refresh() starts
                // a new baseline.
                mKeyStore.load(null);
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                        "default_key",
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7);

                mKeyGenerator.init(builder.build());
                mSecretKey = mKeyGenerator.generateKey();

            }
        } catch (NoSuchAlgorithmException
                | InvalidAlgorithmParameterException
                | CertificateException
                | IOException exc) {
            exc.printStackTrace();
        }
    }


    /**
     * Initialize the {@link Cipher} instance with the created key in the {@link #createKey()}
     * method.
     *
     * @return {@code true} if the key has been permanently invalidated, e.g. because a fingerprint
     * got enrolled after the key was generated, otherwise {@code false}.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean initCipher() {
        //true means fingerprint changed
        try {

            // A fresh instance is fetched here, so the lookup does not rely on the constructor's
            // keystore lookup having succeeded.
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);
            SecretKey key = (SecretKey) mKeyStore
                    .getKey("default_key", null);
            // No key yet: one is created as the baseline only if a profile ID has been saved, and
            // this run reports no change.
            if (key == null) {
                if (mContext == null) {

                    return false;
                }

                String profileId = sharedPreferences.getString("PROFILE_ID", "");
                if (!profileId.isEmpty() && profileId != null) {
                    createKey();
                }
                return false;
            }
            if (mSecretKey == null) {
                mSecretKey = key;
            }
            // Only init matters here. It throws KeyPermanentlyInvalidatedException for an
            // invalidated key, which is the change signal, and the cipher is never used to
            // encrypt.
            mCipher.init(Cipher.ENCRYPT_MODE, key);
            return false;

        } catch (KeyPermanentlyInvalidatedException e) {
            // An invalidated key is the only outcome reported as true.
            return true;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException
                | IOException | NoSuchAlgorithmException
                | InvalidKeyException e) {
            // Any other keystore or key error counts as no change.
            return false;
        }
    }

    /**
     * Returns false below API 23, without a fingerprint service, hardware or enrolled
     * fingerprints, or on SecurityException.
     */
    public boolean process() {
        // Must come before initCipher(), which reads PROFILE_ID when no key exists.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);
            try {
                if (fingerprintManager != null && fingerprintManager.isHardwareDetected()
                        && fingerprintManager.hasEnrolledFingerprints()) {
                    return initCipher();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Recreates the key while hardware is present and fingerprints are enrolled, making the
     * current enrollment the new baseline. A SecurityException, as raised when the fingerprint
     * permission is missing, is printed.
     */
    public void refresh() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                FingerprintManager fingerprintManager = (FingerprintManager) mContext
                        .getSystemService(Context.FINGERPRINT_SERVICE);

                if(null == fingerprintManager){
                    return;
                }

                if (fingerprintManager.isHardwareDetected()
                        && fingerprintManager.hasEnrolledFingerprints()) {
                    createKey();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Detects whether the fingerprints registered through the Spass SDK have changed since they were
 * last recorded. refresh() writes each registered fingerprint's unique ID to a private app file,
 * each one encrypted under the "default_enc_key" alias. process() reads that file back and
 * decrypts it. It reports true when any currently registered ID is missing from the decrypted
 * text. When the file does not exist yet, process() writes it if a PROFILE_ID preference is
 * stored, and reports no change. sharedPreferences is set only in process(), and
 * hasNewFingerprintId() reads it on the no-file path, so process() must run first.
 */
package com.telletro.biometric.r2fas.uap.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class IsFingerPrintChangedSamsungTask {
    /**
     * Filled from the default preferences in process() and null until then.
     */
    private SharedPreferences sharedPreferences = null;
    private Context mContext;
    /**
     * Name of the file in the app's private storage that holds the encrypted fingerprint IDs,
     * written back to back.
     */
    private static final String FILENAME = "FPUniqueID";

    public IsFingerPrintChangedSamsungTask(Context context) {
        this.mContext = context;
    }

    /**
     * Builds a new key store with an empty options Bundle on every call and decrypts with the key
     * under alias. A null store or any exception gives null, and the exception is printed.
     */
    private byte[] decrypt(String alias, byte[] ciphertext) {
        try {
            SecureKeyStore skm = SecureStorageFactory.createSecureKeyStore(mContext, new Bundle());
            if (skm != null) {
                return skm.decrypt(alias, ciphertext);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Calls generateKey for the alias before each encryption, then encrypts with that alias. It
     * returns null when the store is null or when any step throws.
     */
    private byte[] encrypt(String alias, byte[] cleartext) {
        try {
            SecureKeyStore skm = SecureStorageFactory.createSecureKeyStore(mContext, new Bundle());
            if (skm != null) {
                Bundle keyOptions = new Bundle();
                skm.generateKey(alias, keyOptions);
                return skm.encrypt(alias, cleartext);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true only when the saved file exists and some ID now registered with the SDK is not
     * found in the decrypted saved text. Without a file it may create one, and it returns false.
     */
    private boolean hasNewFingerprintId() {
        try {

            /**
             * Reading the saved file
             */
            File file = mContext.getFileStreamPath(FILENAME);
            if (file.exists()) {
                String savedID = "";
                FileInputStream fileInputStream;
                fileInputStream = mContext.openFileInput(FILENAME);
                // Each read fills up to 256 bytes, and each buffer is decrypted on its own.
                // Buffers that fail to decrypt are skipped, and the successful ones are joined
                // with newlines.
                byte[] data = new byte[256];
                while (fileInputStream.read(data) != -1) {
                    byte[] decryptedData = decrypt("default_enc_key", data);
                    if (decryptedData != null) {
                        savedID += new String(decryptedData) + "\n";
                    }
                }
                fileInputStream.close();

                /**
                 * check the finger print for validation
                 */
                SpassFingerprint spassFingerprint = new SpassFingerprint(mContext);
                if (spassFingerprint.getRegisteredFingerprintUniqueID() != null) {
                    // The IDs are keyed by finger slot, which need not run on from 1, so they are
                    // read by position.
                    for (int i = 0; i < spassFingerprint.getRegisteredFingerprintUniqueID().size(); i++) {
                        String savedData = spassFingerprint.getRegisteredFingerprintUniqueID().valueAt(i).toString();
                        // Matching is a substring test over the joined text, so the order of IDs
                        // in the file does not matter. A single missing ID is enough to report a
                        // change.
                        if (!savedID.contains(savedData)) {
                            return true;
                        }
                    }
                }
            } else {
                // No file yet: the current IDs become the baseline, but only once a profile ID has
                // been saved, and this run reports no change.
                if (mContext == null) {
                    return false;
                }

                String profileId = sharedPreferences.getString("PROFILE_ID", "");
                if (!profileId.isEmpty() && profileId != null) {
                    updateUniqueID();
                }
            }
        } catch (UnsupportedOperationException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every path that finds no new ID ends here with false, including both caught exception
        // types.
        return false;
    }

    /**
     * Replaces the file with the currently registered IDs, each encrypted separately and written
     * in order. Null entries and failed encryptions are left out.
     */
    private void updateUniqueID() {
        try {
            // MODE_PRIVATE truncates any existing file, so the old baseline is overwritten rather
            // than appended to.
            FileOutputStream fos = mContext.openFileOutput(FILENAME, Context.MODE_PRIVATE);
            SpassFingerprint spassFingerprint = new SpassFingerprint(mContext);
            if (spassFingerprint.getRegisteredFingerprintUniqueID() != null) {
                int size = spassFingerprint.getRegisteredFingerprintUniqueID().size();
                for (int i = 0; i < spassFingerprint.getRegisteredFingerprintUniqueID().size(); i++) {
                    int kk = i + 1;
                    if (kk <= size) {
                        if(spassFingerprint.getRegisteredFingerprintUniqueID().valueAt(i) == null){
                            continue;
                        }
                        byte[] encryptedData = encrypt("default_enc_key", spassFingerprint.getRegisteredFingerprintUniqueID().valueAt(i).toString().getBytes());

                        if (encryptedData != null) {
                            fos.write(encryptedData);
                        }
                    }
                }
                fos.close();
            }
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the SDK initialises, the feature check passes, a finger is
     * registered, and hasNewFingerprintId() sees an ID that is not stored. Otherwise it returns false,
     * including on SDK errors.
     */
    public boolean process() {
        try {
            // Loaded here so that hasNewFingerprintId() can read PROFILE_ID when no baseline file
            // exists.
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            Spass mSpass = new Spass();

            mSpass.initialize(mContext);
            // Feature code 3 is the same gate used in refresh(). SpassFingerprint is only touched
            // after it passes and after initialize succeeds.
            if (mSpass.isFeatureEnabled(3)) {
                SpassFingerprint spassFingerprint = new SpassFingerprint(mContext);
                if (spassFingerprint.hasRegisteredFinger()) {
                    return hasNewFingerprintId();
                }
            }
        } catch (SsdkUnsupportedException e) {
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Rebuilds the saved baseline from the fingerprints registered now, behind the same SDK and
     * feature checks as process(). Unlike process(), it needs no PROFILE_ID, and SDK errors are
     * printed and ignored.
     */
    public void refresh() {
        try {
            Spass mSpass = new Spass();
            mSpass.initialize(mContext);

            if (mSpass.isFeatureEnabled(3)) {
                SpassFingerprint spassFingerprint = new SpassFingerprint(mContext);
                if (spassFingerprint.hasRegisteredFinger()) {
                    updateUniqueID();
                }
            }
        } catch (SsdkUnsupportedException e) {
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
    }
}

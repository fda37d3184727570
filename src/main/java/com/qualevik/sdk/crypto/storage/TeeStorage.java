/*
 * SecureStorage that keeps named blobs inside the external trust library through
 * ExternalCryptoFramework's command interface rather than in files. read, write, contains and
 * remove pass the name and bytes straight to that interface. encrypt and decrypt only apply the
 * supplied SymmetricCipher and key to buffers in memory; write stores the given bytes without
 * encrypting them here. The constructor requires the framework to be initialized and compatible,
 * and settles logging once.
 */
package com.qualevik.sdk.crypto.storage;

import android.os.Bundle;
import android.util.Log;

import com.qualevik.sdk.crypto.SecureStorage;
import com.qualevik.sdk.crypto.SymmetricCipher;
import com.qualevik.sdk.crypto.exception.CryptoException;
import com.qualevik.sdk.crypto.external.ExternalCryptoFramework;

import javax.crypto.SecretKey;

public class TeeStorage implements SecureStorage {

    private SymmetricCipher cipher;
    private SecretKey secretKey;
    private boolean debugEnabled;

    public TeeStorage(SymmetricCipher cipher, SecretKey secretKey, Bundle props) throws CryptoException {

        // Cipher and key are stored before the checks, but a failing check throws, so no instance
        // is returned.
        this.cipher = cipher;
        this.secretKey = secretKey;

        // Same order as TeeSecureKeyStore: initialization is reported first, then compatibility,
        // which only a successful install sets.
        if (!ExternalCryptoFramework.getInstance().isInitialized()) {
            throw new CryptoException("The external crypto framework has not been initialized.");
        }

        if (!ExternalCryptoFramework.getInstance().isCompatible()) {
            throw new CryptoException("This device is not compatible with the external crypto framework.");
        }

        //Determine if logging is enabled
        boolean loggingEnabled = ExternalCryptoFramework.getInstance().isDebugEnabled();
        // Framework logging takes priority; the bundle flag can only switch logging on when the
        // framework flag is off, and a null bundle keeps the framework value.
        this.debugEnabled = loggingEnabled;

        if (props != null) {
            if (!loggingEnabled) {
                this.debugEnabled = props.getBoolean(ExternalCryptoFramework.LOG_EXTRA_KEY, false);
            }
        }
    }

    private void logMessage(String message) {
        if (this.debugEnabled) {
            Log.d(ExternalCryptoFramework.LOG_TAG, message);
        }
    }

    @Override
    public byte[] encrypt(byte[] data) throws Exception {
        return cipher.encrypt(data, secretKey);
    }

    @Override
    public boolean contains(String fileName) throws Exception {
        logMessage("exists: name: " + fileName);
        // Existence is decided by the trust library for this exact name.
        return ExternalCryptoFramework.getInstance().getTrustCommand().exists(fileName);
    }

    @Override
    public byte[] decrypt(byte[] data) throws Exception {
        return cipher.decrypt(data, secretKey);
    }

    @Override
    public boolean remove(String fileName) throws Exception {
        logMessage("remove: name: " + fileName);
        return ExternalCryptoFramework.getInstance().getTrustCommand().delete(fileName);
    }

    @Override
    public byte[] read(String fileName) throws Exception {
        logMessage("read: name: " + fileName);
        // Returns what the trust library holds under this name; no decryption is applied here, so
        // callers wanting plaintext must call decrypt themselves.
        return ExternalCryptoFramework.getInstance().getTrustCommand().retrieve(fileName);
    }

    @Override
    public void write(String fileName, byte[] data) throws Exception {
        logMessage("write: name: " + fileName);
        // Any earlier value stored under the same name is handled by the trust library's store
        // call; this method adds no existence check.
        ExternalCryptoFramework.getInstance().getTrustCommand().store(fileName, data);
    }

    @Override
    public String getType() {
        return "TEE";
    }
}

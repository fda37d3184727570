/*
 * Backs the key store and storage with an external crypto framework, which is reported usable only
 * when it is both initialized and compatible with the device.
 */
package com.qualevik.sdk.crypto.keystore;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.qualevik.sdk.crypto.CryptoManager;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorage;
import com.qualevik.sdk.crypto.external.ExternalCryptoFramework;
import com.qualevik.sdk.crypto.keystore2.TeeSecureKeyStore;
import com.qualevik.sdk.crypto.storage.TeeStorage;

public class ExternalCryptoStrategy implements KeystoreStrategy {

    /**
     * The checks run in order, and the first one that fails logs a warning and returns false, so
     * at most one warning is logged per call.
     */
    public boolean isSupported() {
        if(!ExternalCryptoFramework.getInstance().isInitialized()) {
            Log.w("CryptoSdk", "The external crypto Framework has not been initialized.");
            return false;
        }
        if(!ExternalCryptoFramework.getInstance().isCompatible()) {
            Log.w("CryptoSdk", "This device is not compatible with the external crypto framework.");
            return false;
        }
        return true;
    }

    public SecureKeyStore createKeyStore(Context context, Bundle options) throws Exception{
        // The context is not used here, and the options are passed as given, with no type name
        // added.
        return new TeeSecureKeyStore(options);
    }

    public SecureStorage createStorage(Context context, Bundle options) throws Exception {
        String algorithm = CryptoManager.getInstance().getCipherAlgorithm();
        // Unlike the key store, the storage still uses the local cipher and the CryptoKeys
        // secret key.
        return new TeeStorage(CryptoKeys.createCipher(algorithm), CryptoKeys.getSecretKey(context, algorithm), options);
    }
}

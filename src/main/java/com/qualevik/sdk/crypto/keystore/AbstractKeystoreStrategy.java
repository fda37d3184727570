package com.qualevik.sdk.crypto.keystore;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.crypto.CryptoManager;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorage;
import com.qualevik.sdk.crypto.keystore2.NamedKeyStore;
import com.qualevik.sdk.crypto.storage.SoftwareStorage;

public abstract class AbstractKeystoreStrategy implements KeystoreStrategy {

    /**
     * When no type is present, this strategy's name is written into a copy of the options, so a
     * strategy that fails leaves no type behind for the next one.
     */
    public SecureKeyStore createKeyStore(Context context, Bundle options) throws Exception {
        options = (options == null) ? new Bundle() : new Bundle(options);
        String type = options.getString("keystore.property.type");
        if (type == null) {
            options.putString("keystore.property.type", getTypeName());
        }
        String algorithm = CryptoManager.getInstance().getCipherAlgorithm();
        return new NamedKeyStore(context, CryptoKeys.createCipher(algorithm), CryptoKeys.getSecretKey(context, algorithm), options);
    }

    /**
     * Options are ignored; the storage gets the same cipher and key source as the key store.
     */
    public SecureStorage createStorage(Context context, Bundle options) throws Exception {
        String algorithm = CryptoManager.getInstance().getCipherAlgorithm();
        return new SoftwareStorage(context, CryptoKeys.createCipher(algorithm), CryptoKeys.getSecretKey(context, algorithm));
    }

    /**
     * Stored as keystore.property.type when the options carry none.
     */
    protected abstract String getTypeName();

}

/*
 * Returns a key protector matching the crypto manager's configured cipher algorithm, after
 * checking that the manager is initialized. Only "AES" is recognized, giving a
 * LocalCryptoProvider; any other name throws a RuntimeException.
 */
package com.qualevik.sdk.crypto;

import android.content.Context;

import com.qualevik.sdk.crypto.protection.LocalCryptoProvider;

/**
 * Used internally by the Authenticator SDK to perform its tasks.
 */
public class KeyProtectorFactory {

    public static KeyProtector create(Context applicationContext) {
        if (!CryptoManager.getInstance().isInitialized()) {
            throw new RuntimeException("The crypto SDK has not been initialized.");
        }

        String algorithm = CryptoManager.getInstance().getCipherAlgorithm();
        switch (algorithm) {
            case "AES":
                return new LocalCryptoProvider(applicationContext);
            default:
                throw new RuntimeException("Unrecognized cipher algorithm: " + algorithm);
        }
    }

}

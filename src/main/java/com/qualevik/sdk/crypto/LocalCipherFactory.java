package com.qualevik.sdk.crypto;

import android.content.Context;

import com.qualevik.sdk.crypto.local.LocalKeyWrapper;

/**
 * Used internally by the Authenticator SDK to perform its tasks.
 */
public class LocalCipherFactory {

    /**
     * Creates an instance of a LocalCipher. This can be used to locally encrypt or decrypt data managed by the SDK.
     *
     * @param applicationContext Android application context.
     * @return A LocalCipher instance.
     */
    public static LocalCipher create(Context applicationContext) {
        // Throws unless CryptoManager.init completed successfully. The algorithm comes from the
        // cipherAlgorithm option, and only "AES" is accepted.
        if (!CryptoManager.getInstance().isInitialized()) {
            throw new RuntimeException("The crypto SDK has not been initialized.");
        }
        
        String algorithm = CryptoManager.getInstance().getCipherAlgorithm();
        switch (algorithm) {
            case "AES":
                return new LocalKeyWrapper(applicationContext);
            default:
                throw new RuntimeException("Unrecognized cipher algorithm: " + algorithm);
        }
    }

}

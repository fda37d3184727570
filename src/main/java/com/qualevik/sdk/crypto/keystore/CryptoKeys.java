/*
 * Maps a cipher algorithm name to a configured cipher and its secret key, with null meaning the
 * CryptoManager default. Only "AES" is recognized, and any other name throws.
 */
package com.qualevik.sdk.crypto.keystore;

import android.content.Context;

import com.qualevik.sdk.crypto.CryptoManager;
import com.qualevik.sdk.crypto.SymmetricCipher;
import com.qualevik.sdk.crypto.cipher.BlockCipher;
import com.qualevik.sdk.crypto.cipher.KeyVault;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

public class CryptoKeys {

    /**
     * Shared by all callers. It is read and written only while CryptoManager reports that caching
     * is enabled.
     */
    private static Map<String, SecretKey> keyCache = new HashMap<>();

    public static SymmetricCipher createCipher(String algorithm) {
        if (algorithm == null) {
            algorithm = CryptoManager.DEFAULT_ALGORITHM;
        }
        switch(algorithm) {
            case "AES":
                BlockCipher blockCipher = new BlockCipher();
                blockCipher.setDigest("SHA-256");
                return blockCipher;
        }
        // Reached for any name other than "AES", after a null name has been replaced by the
        // default.
        throw new RuntimeException("Unrecognized cipher algorithm: " + algorithm);
    }

    public static SecretKey getSecretKey(Context context, String algorithm) {
        SecretKey key = null;
        // With caching off, every call asks a new KeyVault for the key.
        if (CryptoManager.getInstance().isCacheEnabled()) {
            key = keyCache.get(algorithm);
        }
        if (key == null) {
            if (algorithm == null) {
                algorithm = CryptoManager.DEFAULT_ALGORITHM;
            }
            switch(algorithm) {
                case "AES":
                    key = new KeyVault().getKey(context);
                    break;
                default:
                    throw new RuntimeException("Unrecognized cipher algorithm: " + algorithm);
            }
            // Stored under the resolved name, so a null request is cached under the default
            // algorithm's name.
            if (CryptoManager.getInstance().isCacheEnabled()) {
                keyCache.put(algorithm, key);
            }
        }
        return key;
    }

}

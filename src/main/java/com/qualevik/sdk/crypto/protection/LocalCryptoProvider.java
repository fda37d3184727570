/*
 * KeyProtector that encrypts data with a secret key from KeyVault and then signs the ciphertext
 * with a SHA-256 MAC key, returning the signed result. isHardwareBacked both reports and refreshes
 * the cached secret key. release clears the vault's keys and makes later isHardwareBacked calls
 * return false.
 */
package com.qualevik.sdk.crypto.protection;

import android.content.Context;

import com.qualevik.sdk.crypto.KeyProtector;
import com.qualevik.sdk.crypto.cipher.BlockCipher;
import com.qualevik.sdk.crypto.cipher.KeyVault;

import javax.crypto.SecretKey;

public class LocalCryptoProvider implements KeyProtector {

    private boolean closed;
    private Context context;
    private SecretKey secretKey;
    private SecretKey macKey;
    private KeyVault keyVault;
    private BlockCipher cipher;
    private BlockCipher macSigner;

    public LocalCryptoProvider(Context context) {

        this.context = context;
        this.keyVault = new KeyVault();
        this.cipher = new BlockCipher();
        this.macSigner = new BlockCipher();
        this.macSigner.setDigest("SHA-256");
    }

    @Override
    public byte[] protect(byte[] plainSecret) throws Exception {

        // When no key is cached, isHardwareBacked fetches one; if the vault still has none,
        // protect returns null instead of throwing.
        if ((secretKey == null) && (isHardwareBacked() == false)) {
            return null;
        }

        // The MAC key is fetched from the vault once and reused by later calls.
        if (macKey == null) {
            macKey = keyVault.getMacKey(context);
        }

        byte[] encryptedData = cipher.encrypt(plainSecret, secretKey);
        return macSigner.sign(encryptedData, macKey);
    }

    @Override
    public boolean isHardwareBacked() {

        if (closed) {
            return false;
        }

        secretKey = keyVault.getSecretKey(context);
        return secretKey != null;
    }

    @Override
    public void release() {
        keyVault.clearKeys(context);
        // Once closed, isHardwareBacked no longer queries the vault and returns false on every
        // call.
        closed = true;
    }
}

/*
 * Holds one encrypt() result: the CBC IV, the cipher text, and the RSA-encrypted content key bound
 * to the nonce and request id.
 */
package com.qualevik.sdk.crypto.encryption;

public class EncryptedData {

    private final byte[] iv;
    private final byte[] data;
    private final byte[] encryptedKey;

    public EncryptedData(byte[] iv, byte[] data, byte[] encryptedKey) {
        this.iv = iv;
        this.data = data;
        this.encryptedKey = encryptedKey;
    }

    public byte[] getIv() {
        return iv;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getEncryptedKey() {
        return encryptedKey;
    }
}

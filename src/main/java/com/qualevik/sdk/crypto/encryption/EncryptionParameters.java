/*
 * Carries one request's id, nonce, server public key and optional IV into a DataEncryptor.
 */
package com.qualevik.sdk.crypto.encryption;

import java.nio.ByteBuffer;
import java.security.PublicKey;

public class EncryptionParameters {

    private final int requestId;
    private final byte[] nonce;
    private final PublicKey publicKey;
    private byte[] iv;

    public EncryptionParameters(int requestId, byte[] nonce, PublicKey publicKey) {
        this.requestId = requestId;
        this.nonce = nonce;
        this.publicKey = publicKey;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }

    byte[] getIv() {
        return iv;
    }

    PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * The content key followed by this request's nonce and id.
     */
    byte[] bind(byte[] contentKey) {
        // A 32-byte key and a 16-byte nonce give 52 bytes: the key, the nonce, then the id as 4
        // big-endian bytes.
        return ByteBuffer.allocate(contentKey.length + nonce.length + 4).put(contentKey).put(nonce).putInt(requestId).array();
    }
}

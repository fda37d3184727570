package com.qualevik.sdk.crypto.encryption;

/**
 * Encrypts captured data for the server under the parameters of one request.
 */
public interface DataEncryptor {

    void init(EncryptionParameters parameters) throws Exception;

    /**
     * Returns an EncryptedData.
     */
    Object encrypt(byte[] data) throws Exception;
}

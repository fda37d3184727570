package com.qualevik.sdk.crypto;

/**
 * Instances come from SecureStorageFactory.createSecureStorage. Ids name the stored encrypted
 * entries.
 */
public interface SecureStorage {

    String getType();

    boolean contains(String id) throws Exception;

    /**
     * Write an encrypted file.
     */
    void write(String id, byte[] data) throws Exception;

    /**
     * Read an encrypted file.
     */
    byte[] read(String id) throws Exception;

    boolean remove(String id) throws Exception;

    /**
     * Encrypt a small token. The maximum supported token size depends on the underlying security strategy.
     */
    byte[] encrypt(byte[] token) throws Exception;

    /**
     * Decrypts a token produced by encrypt.
     */
    byte[] decrypt(byte[] token) throws Exception;

}

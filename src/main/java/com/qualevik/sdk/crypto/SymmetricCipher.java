/*
 * Declares symmetric encryption and decryption, both for byte arrays and from an input stream to
 * an output stream, with the SecretKey passed in on every call.
 */
package com.qualevik.sdk.crypto;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.SecretKey;

public interface SymmetricCipher {

    byte[] encrypt(byte[] data, SecretKey encryptionKey) throws Exception;

    byte[] decrypt(byte[] data, SecretKey decryptionKey) throws Exception;
    
    void encryptStream(InputStream input, OutputStream output, SecretKey encryptionKey) throws Exception;

    void decryptStream(InputStream input, OutputStream output, SecretKey decryptionKey) throws Exception;

}

/*
 * Encrypts byte arrays and streams with AES-GCM, and signs data with an HMAC. Each encrypted form
 * starts with the IV the cipher drew, followed by the cipher text and the tag. Decryption reads
 * the IV back from the first IV_LENGTH bytes. The digest field affects only sign().
 */
package com.qualevik.sdk.crypto.cipher;

import com.qualevik.sdk.crypto.SymmetricCipher;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM. The cipher draws the IV itself (device key store keys demand that), and it is written
 * in front of the cipher text. The digest names the HMAC that sign() appends.
 */
public class BlockCipher implements SymmetricCipher {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    /**
     * A 128-bit tag is the 16 bytes GCM appends to each cipher text.
     */
    private static final int TAG_BITS = 128;

    private String digest = "SHA-256";

    public void setDigest(String digest) {
        this.digest = digest;
    }

    /**
     * Returns the data followed by its HMAC under macKey.
     */
    public byte[] sign(byte[] data, SecretKey macKey) throws Exception {
        // Removing the dashes from the digest name gives the MAC name, so "SHA-256" becomes
        // HmacSHA256.
        Mac mac = Mac.getInstance("Hmac" + digest.replace("-", ""));
        mac.init(macKey);
        // For 10 bytes of data and HMAC-SHA256, the result is 42 bytes: the data, then the 32-byte
        // MAC.
        return ByteBuffer.allocate(data.length + mac.getMacLength()).put(data).put(mac.doFinal(data)).array();
    }

    @Override
    public byte[] encrypt(byte[] data, SecretKey encryptionKey) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey);
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(data);
        // The output is the IV, then the cipher text with the tag at its end.
        return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
    }

    @Override
    public byte[] decrypt(byte[] data, SecretKey decryptionKey) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The spec reads the IV from the first IV_LENGTH bytes, and the rest, tag included, is
        // decrypted. A wrong key or an altered byte makes doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, decryptionKey, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    /**
     * Closes both streams: the tag is written only when the cipher stream closes.
     */
    @Override
    public void encryptStream(InputStream input, OutputStream output, SecretKey encryptionKey) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey);
        try (InputStream in = input; OutputStream out = new CipherOutputStream(output, cipher)) {
            // The IV goes straight to the underlying stream, ahead of anything the cipher stream
            // writes.
            output.write(cipher.getIV());
            copy(in, out);
        }
    }

    @Override
    public void decryptStream(InputStream input, OutputStream output, SecretKey decryptionKey) throws Exception {
        try (InputStream closing = input; OutputStream out = output) {
            byte[] iv = new byte[IV_LENGTH];
            // readFully throws if the stream ends before a whole IV has been read.
            new DataInputStream(input).readFully(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, decryptionKey, new GCMParameterSpec(TAG_BITS, iv));
            copy(new CipherInputStream(input, cipher), out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}

/*
 * SecureStorage backed by the app's private files directory, with data passing through the
 * supplied SymmetricCipher and secret key. encrypt and decrypt transform buffers in memory, while
 * read and write stream whole files through the cipher. contains and remove act on the stored file
 * by name without decrypting it. The same key must be supplied for reading that was used for
 * writing.
 */
package com.qualevik.sdk.crypto.storage;

import android.content.Context;

import com.qualevik.sdk.crypto.SecureStorage;
import com.qualevik.sdk.crypto.SymmetricCipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.SecretKey;

public class SoftwareStorage implements SecureStorage {

    private Context context;
    private SecretKey secretKey;
    private SymmetricCipher cipherUtil;

    public SoftwareStorage(Context context, SymmetricCipher cipher, SecretKey secretKey) {
        this.context = context;
        this.cipherUtil = cipher;
        this.secretKey = secretKey;
    }

    @Override
    public byte[] encrypt(byte[] data) throws Exception {
        return cipherUtil.encrypt(data, secretKey);
    }

    @Override
    public boolean contains(String fileName) {
        // Checks the path under getFilesDir, the directory openFileInput and openFileOutput also
        // use, so names match those passed to read and write.
        return (new File(context.getFilesDir(), fileName).exists());
    }

    @Override
    public byte[] decrypt(byte[] data) throws Exception {
        return cipherUtil.decrypt(data, secretKey);
    }

    @Override
    public boolean remove(String fileName) {
        // Returns false when the file did not exist or could not be deleted.
        return context.deleteFile(fileName);
    }

    @Override
    public byte[] read(String fileName) throws Exception {

        FileInputStream fis = context.openFileInput(fileName);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();

        // Decrypts the whole file into memory; a wrong key or altered file surfaces as whatever
        // exception decryptStream throws.
        cipherUtil.decryptStream(fis, bo, secretKey);
        return bo.toByteArray();
    }

    @Override
    public void write(String fileName, byte[] data) throws Exception {

        FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        // MODE_PRIVATE replaces any previous content of the file before the encrypted stream is
        // written.
        cipherUtil.encryptStream(new ByteArrayInputStream(data), fos, secretKey);
    }

    @Override
    public String getType() {
        return "Software";
    }
}

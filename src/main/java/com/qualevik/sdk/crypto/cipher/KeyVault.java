package com.qualevik.sdk.crypto.cipher;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's own keys, kept in app-private files (CryptoManager.clearStoredKeys removes them):
 * s1.dat the AES storage key, s2.dat the MAC key, s3.dat a hardware-backed key left by an earlier
 * install, which makes KeyProtector re-protect the key files.
 */
public class KeyVault {

    private static final String STORAGE_KEY_FILE = "s1.dat";
    private static final String MAC_KEY_FILE = "s2.dat";
    private static final String PROTECTION_KEY_FILE = "s3.dat";

    public SecretKey getKey(Context context) {
        return new SecretKeySpec(readOrCreate(context, STORAGE_KEY_FILE), "AES");
    }

    public SecretKey getMacKey(Context context) {
        return new SecretKeySpec(readOrCreate(context, MAC_KEY_FILE), "HmacSHA256");
    }

    /**
     * Null when this install has no protection key.
     */
    public SecretKey getSecretKey(Context context) {
        File file = new File(context.getFilesDir(), PROTECTION_KEY_FILE);
        return file.exists() ? new SecretKeySpec(read(file), "AES") : null;
    }

    public void clearKeys(Context context) {
        context.deleteFile(PROTECTION_KEY_FILE);
    }

    private static synchronized byte[] readOrCreate(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (file.exists()) {
            return read(file);
        }
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            fos.write(key);
        } catch (Exception e) {
            throw new RuntimeException("Failed to store key " + fileName, e);
        }
        return key;
    }

    private static byte[] read(File file) {
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
            return data;
        } catch (Exception e) {
            throw new RuntimeException("Failed to read key " + file.getName(), e);
        }
    }
}

/*
 * Rewrites each app-private file whose name ends in .public or .private with its contents passed
 * through KeyProtector.protect, keeping the same name. It runs only when the protector reports
 * hardware backing. Each file is read whole, protected, and written back. A failure on one file is
 * logged and the loop moves on, so a run can leave some files converted and others untouched.
 */
package com.qualevik.sdk.crypto.protection;

import android.content.Context;
import android.util.Log;

import com.qualevik.sdk.crypto.KeyProtector;
import com.qualevik.sdk.crypto.KeyProtectorFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileReencryptor {

    private static String SUFFIX_PRIVATE = ".private";
    private static String SUFFIX_PUBLIC = ".public";

    public static void reencryptAll(Context context) {

        KeyProtector provider = KeyProtectorFactory.create(context);

        // Without a hardware-backed key nothing is read or written, so the call does nothing on
        // such devices.
        if (provider.isHardwareBacked()) {

            String[] fileNames = context.fileList();
            byte[] plainData;
            byte[] protectedData;

            for (String fileName : fileNames) {

                if (fileName.endsWith(SUFFIX_PUBLIC)
                        || (fileName.endsWith(SUFFIX_PRIVATE))) {

                    try {
                        // Reading and protecting both finish before the file is opened for
                        // writing, so an exception in either step leaves the original bytes in
                        // place.
                        plainData = readFile(context, fileName);
                        protectedData = provider.protect(plainData);
                        writeFile(context, fileName, protectedData);
                    } catch (Exception e) {
                        Log.e("ACME", "Failed to re-encrypt file: " + fileName, e);
                    }
                }
            }
        }

    }

    private static void writeFile(Context context, String fileName, byte[] data) throws Exception {

        // MODE_PRIVATE replaces any existing content of the file rather than appending.
        FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);

        try {
            fos.write(data);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    private static byte[] readFile(Context context, String fileName) throws Exception {

        FileInputStream fileInputStream = context.openFileInput(fileName);
        int bufferSize = fileInputStream.available();
        byte[] data = new byte[bufferSize];

        try {
            fileInputStream.read(data);
        } finally {
            fileInputStream.close();
        }

        return data;
    }
}

/*
 * Thin wrappers over Android Base64: encoding emits no line breaks, and decoding uses the default
 * flags.
 */
package com.qualevik.sdk.crypto.keystore;

public class Base64Codec {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String encoded) {
        return android.util.Base64.decode(encoded, android.util.Base64.DEFAULT);
    }
}

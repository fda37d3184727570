package com.qualevik.fido.client.sdk.uaf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Encodings the UAF messages use (FIDO UAF protocol, FIDO AppID and Facet specification).
 */
public class UafMessageUtils {

    private static final int BASE64URL = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    /**
     * The Android facet ID: "android:apk-key-hash:" and the Base64 SHA-1 hash of the app's
     * signing certificate, without padding.
     */
    public static String getFacetId(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            return "android:apk-key-hash:" + Base64.encodeToString(hash, Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the application's signing certificate", e);
        }
    }

    public static String uafEncodeKeyId(byte[] keyId) {
        return base64UrlEncode(keyId);
    }

    /**
     * The key alias a UAF keyID stands for.
     */
    public static String uafDecodeKeyId(String keyId) {
        return new String(base64UrlDecode(keyId), StandardCharsets.US_ASCII);
    }

    public static String base64UrlEncode(byte[] data) {
        return Base64.encodeToString(data, BASE64URL);
    }

    public static byte[] base64UrlDecode(String data) {
        return Base64.decode(data, BASE64URL);
    }
}

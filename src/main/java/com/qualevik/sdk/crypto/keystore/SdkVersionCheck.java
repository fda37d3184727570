package com.qualevik.sdk.crypto.keystore;

import android.os.Build;

/**
 * Platform levels the key store strategies depend on.
 */
public class SdkVersionCheck {

    /**
     * KeyGenParameterSpec and user-authenticated keys arrived in API 23.
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isNougatOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Key attestation arrived in API 24.
     */
    public static boolean isAttestationSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * The AndroidKeyStore provider arrived in API 18.
     */
    public static boolean isKeystoreSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}

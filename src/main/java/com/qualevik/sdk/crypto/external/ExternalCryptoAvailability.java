/*
 * Reports whether the external trust library is present by trying to load its Trust class by name.
 */
package com.qualevik.sdk.crypto.external;

public class ExternalCryptoAvailability {

    public static boolean isAvailable() {
        try {
            Class.forName("com.hypr.crypto.Trust");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }
}

package com.qualevik.sdk.crypto.keystore;

public class CryptoSetup {

    /**
     * Prefers the Play services OpenSSL provider where the device has it.
     */
    public static void configure() {
        OpenSslProviders.prioritizeGmsProvider();
    }
}

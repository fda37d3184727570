package com.qualevik.sdk.authenticator.source;

/**
 * Hands out the shared time source for OTP generation.
 */
public class Factory {

    private static final RandomSource instance = new RandomSource();

    public static RandomSource getInstance() {
        return instance;
    }
}

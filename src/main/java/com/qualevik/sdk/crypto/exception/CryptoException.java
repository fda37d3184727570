/*
 * Checked exception for cryptographic failures, carrying a message and optionally the underlying
 * cause.
 */
package com.qualevik.sdk.crypto.exception;

public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable t) {
        super(message, t);
    }
}

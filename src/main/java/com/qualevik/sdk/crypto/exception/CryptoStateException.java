/*
 * Checked exception that carries only a message, with no cause constructor.
 */
package com.qualevik.sdk.crypto.exception;

public class CryptoStateException extends Exception {
    public CryptoStateException(String message) {
        super(message);
    }
}

package com.qualevik.fido.client.sdk.exception;

import com.qualevik.fido.client.sdk.core.Error;

/**
 * Carries a UAF error out of the processing code. Unchecked: it is thrown from methods that
 * declare nothing.
 */
public class UafProcessingException extends RuntimeException {

    private final Error error;

    public UafProcessingException(Error error) {
        super(error.toString());
        this.error = error;
    }

    public Error getError() {
        return error;
    }
}

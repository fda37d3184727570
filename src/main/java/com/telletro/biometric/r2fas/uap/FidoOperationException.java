package com.telletro.biometric.r2fas.uap;

/**
 * A failed FidoOperation step with the FIDO SDK's error code (9999 when the SDK is not ready); the
 * code is handed back to the calling screen as its result code.
 */
public class FidoOperationException extends Exception {

    private final int errorCode;

    public FidoOperationException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}

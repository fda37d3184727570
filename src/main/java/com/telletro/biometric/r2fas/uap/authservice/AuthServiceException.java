package com.telletro.biometric.r2fas.uap.authservice;

/**
 * Thrown by AuthServiceClient when the service cannot be reached safely, e.g. errorCode "certexpired"
 * on a TLS handshake failure.
 */
public class AuthServiceException extends Exception {

    private final String errorCode;

    public AuthServiceException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}

package com.qualevik.fido.client.sdk.core.internal;

import com.qualevik.fido.client.sdk.core.Error;

/**
 * Maps an authenticator SDK error (code, message) to the UAF error reported to the application.
 * The SDK's cancel (5) and lock (7) codes become USER_CANCELLED and USER_LOCKOUT; other codes
 * pass through unchanged.
 */
public class ErrorInfo {

    private final int code;
    private final String message;

    public ErrorInfo(int authenticatorCode, String authenticatorMessage) {
        switch (authenticatorCode) {
            case 5:
                code = Error.USER_CANCELLED.getCode();
                message = authenticatorMessage != null ? authenticatorMessage : Error.USER_CANCELLED.getMessage();
                break;
            case 7:
                code = Error.USER_LOCKOUT.getCode();
                message = authenticatorMessage;
                break;
            default:
                code = authenticatorCode;
                message = authenticatorMessage;
        }
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

/*
 * An immutable error value that pairs a numeric UAF error code with a message, plus shared
 * constants for the codes the SDK reports. The second constructor copies a constant's code and
 * message and attaches the authenticator involved, which only toString reveals.
 */
package com.qualevik.fido.client.sdk.core;

import com.qualevik.fido.client.sdk.model.Authenticator;

/**
 * An SDK error: a UAF error code (FIDO UAF client API ErrorCode) and a message, optionally with
 * the authenticator it happened on.
 */
public class Error {

    public static final Error NO_ERROR = new Error(0x00, "No error");
    public static final Error USER_CANCELLED = new Error(0x03, "User cancelled");
    public static final Error NO_SUITABLE_AUTHENTICATOR = new Error(0x05, "No suitable authenticator");
    public static final Error UNSUPPORTED_VERSION = new Error(0x04, "Unsupported version");
    public static final Error PROTOCOL_ERROR = new Error(0x06, "Protocol error");
    public static final Error UNTRUSTED_FACET_ID = new Error(0x07, "Untrusted facet ID");
    public static final Error KEY_DISAPPEARED_PERMANENTLY = new Error(0x09, "Key disappeared permanently");
    public static final Error AUTHENTICATOR_ACCESS_DENIED = new Error(0x0C, "Authenticator access denied");
    public static final Error USER_NOT_RESPONSIVE = new Error(0x0E, "User not responsive");
    public static final Error USER_LOCKOUT = new Error(0x10, "User locked out");
    public static final Error UNEXPECTED_ERROR = new Error(0xFF, "Unexpected error");
    /**
     * The only code above 0xFF, so it never collides with the one-byte codes above.
     */
    public static final Error AUTHENTICATOR_NOT_SUPPORTED_ON_SERVER = new Error(0x100, "Authenticator not supported");

    /**
     * Error does not override equals, so errors are compared through getCode, as the activities
     * do.
     */
    private final int code;
    private final String message;
    private final Authenticator authenticator;

    public Error(int code, String message) {
        this.code = code;
        this.message = message;
        this.authenticator = null;
    }

    /**
     * Code and message are copied from the given error, so a comparison by code still matches the
     * original constant.
     */
    public Error(Error error, Authenticator authenticator) {
        this.code = error.code;
        this.message = error.message;
        this.authenticator = authenticator;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The AAID is appended only when an authenticator is attached, for example "code: 9, message:
     * Key disappeared permanently, AAID: " followed by the AAID.
     */
    @Override
    public String toString() {
        return "code: " + code + ", message: " + message
                + (authenticator != null ? ", AAID: " + authenticator.getAaid() : "");
    }
}

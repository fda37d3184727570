/*
 * Checked exception carrying a numeric code, a sub-code that the two-argument constructor sets to
 * 0, and a message held in its own field, which the overridden getMessage returns instead of the
 * superclass message.
 */
package com.qualevik.sdk.authenticator.errors;

public class CodedException extends Exception {

    private final int code;
    private final String message;
    private final int subCode;

    public CodedException(int code, String message) {
        this.code = code;

        this.message = message;
        this.subCode = 0;
    }

    public int getCode() {
        return code;
    }

    public int getSubCode() {
        return subCode;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public CodedException(int code, String message, int subCode) {
        this.code = code;

        this.message = message;
        this.subCode = subCode;
    }
}

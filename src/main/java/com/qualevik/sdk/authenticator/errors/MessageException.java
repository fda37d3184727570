/*
 * Checked exception carrying a numeric code and a message kept in its own field, which the
 * overridden getMessage returns instead of the superclass message.
 */
package com.qualevik.sdk.authenticator.errors;

public class MessageException extends Exception {

    private final int code;
    private final String message;

    public MessageException(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public MessageException(int code, String message, int subCode) {
        this.code = code;
        this.message = message;
    }
}

package com.qualevik.sdk.authenticator.errors;

public class MessageException extends Exception {

    private final String message;

    public MessageException(int code, String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public MessageException(int code, String message, int subCode) {
        this.message = message;
    }
}

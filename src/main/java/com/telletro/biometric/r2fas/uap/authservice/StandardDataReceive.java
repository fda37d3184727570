package com.telletro.biometric.r2fas.uap.authservice;

import java.io.Serializable;

/**
 * Base of the replies that can carry an error. Error replies come with a non-200 status and are
 * parsed into the same class as a good reply, with "error" set and the text under "errorMessage".
 */
public class StandardDataReceive implements Serializable {

    private boolean error;

    private String errorMessage;

    public boolean isError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

package com.telletro.biometric.r2fas.uap.authservice;

import java.io.Serializable;

/**
 * Base of the replies that can carry an error. The server puts it under "error"; error replies come
 * with a non-200 status and are parsed into the same class as a good reply.
 */
public class StandardDataReceive implements Serializable {

    private Error error;

    public boolean isError() {
        return error != null;
    }

    public String getErrorMessage() {
        return error == null ? null : error.getMessage();
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }
}

package com.telletro.biometric.r2fas.uap.authservice;

/**
 * Request body naming the user by fido_id, the key the server expects.
 */
public class FidoID {

    private String fido_id;

    public FidoID() {
    }

    public FidoID(String fido_id) {
        this.fido_id = fido_id;
    }

    public void setFido_id(String fido_id) {
        this.fido_id = fido_id;
    }
}

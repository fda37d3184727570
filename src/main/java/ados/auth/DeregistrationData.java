package ados.auth;

import com.qualevik.fido.client.sdk.model.DeregistrationRequest;

/**
 * Container for data used during de-registration.
 */
public class DeregistrationData {
    /**
     * Plain holder; both fields are public and null until set.
     */
    public DeregistrationRequest request;
    public String aaid;
}

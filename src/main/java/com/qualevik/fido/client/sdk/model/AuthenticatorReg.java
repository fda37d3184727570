package com.qualevik.fido.client.sdk.model;

/**
 * Authenticator description marked with whether the user has registered with it.
 */
public class AuthenticatorReg extends Authenticator {
    private boolean registered;

    public AuthenticatorReg(Authenticator authenticator) {
        super(authenticator);
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }
}

package com.telletro.biometric.r2fas.uap.authservice;

/**
 * One UAF deregistration request from the server.
 */
public class AuthenticatorInfo {

    private String fidoDeregistrationRequest;

    public String getFidoDeregistrationRequest() {
        return fidoDeregistrationRequest;
    }
}

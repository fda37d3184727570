package com.telletro.biometric.r2fas.uap.authservice;

/**
 * The silent and the user-verified UAF authentication requests that precede a deregistration or a history load.
 */
public class DeregistrationRequestResponse extends StandardDataReceive {

    private String silentfidoAuthenticationRequest;
    private String fidoAuthenticationRequest;
    private String authenticationRequestId;
    private String silentauthenticationRequestId;

    public String getSilentfidoAuthenticationRequest() {
        return silentfidoAuthenticationRequest;
    }

    public String getFidoAuthenticationRequest() {
        return fidoAuthenticationRequest;
    }

    public String getAuthenticationRequestId() {
        return authenticationRequestId;
    }

    public String getSilentauthenticationRequestId() {
        return silentauthenticationRequestId;
    }
}

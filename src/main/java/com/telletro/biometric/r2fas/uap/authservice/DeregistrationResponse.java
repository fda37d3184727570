/*
 * Write-only body pairing the user (login and accountNo) with the silent and the user-verified UAF
 * responses and the request ids they answer; all six fields stay null until their setters run.
 */
package com.telletro.biometric.r2fas.uap.authservice;

/**
 * Request body carrying the UAF authentication responses to a DeregistrationRequestResponse.
 */
public class DeregistrationResponse {

    private String login;
    private String accountNo;
    private String fidoSilentResponse;
    private String fidoAuthenticationResponse;
    /**
     * These ids correspond to authenticationRequestId and silentauthenticationRequestId in
     * DeregistrationRequestResponse; the silent one is named silentRequestId here.
     */
    private String authenticationRequestId;
    private String silentRequestId;

    public void setLogin(String login) {
        this.login = login;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public void setFidoSilentResponse(String fidoSilentResponse) {
        this.fidoSilentResponse = fidoSilentResponse;
    }

    public void setFidoAuthenticationResponse(String fidoAuthenticationResponse) {
        this.fidoAuthenticationResponse = fidoAuthenticationResponse;
    }

    public void setAuthenticationRequestId(String authenticationRequestId) {
        this.authenticationRequestId = authenticationRequestId;
    }

    public void setSilentRequestId(String silentRequestId) {
        this.silentRequestId = silentRequestId;
    }
}

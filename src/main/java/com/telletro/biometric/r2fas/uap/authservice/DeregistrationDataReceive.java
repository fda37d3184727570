package com.telletro.biometric.r2fas.uap.authservice;

/**
 * Result of the deregistration calls: the UAF deregistration requests to run on this device.
 */
public class DeregistrationDataReceive extends StandardDataReceive {

    private String fido_id;
    private AuthenticatorInfo[] fidoDeregistrationRequests;
    private int result;

    public String getFido_id() {
        return fido_id;
    }

    public AuthenticatorInfo[] getFidoDeregistrationRequests() {
        return fidoDeregistrationRequests;
    }

    public int getResult() {
        return result;
    }
}

/*
 * Read-only reply of the server user id, the regChalHref link and the registration request;
 * ContinueRegistrationDataSend has setters under the first two names.
 */
package com.telletro.biometric.r2fas.uap.authservice;

/**
 * Result of startRegSinglePolicy: the UAF registration request.
 */
public class StartRegistrationDataReceive extends StandardDataReceive {

    private String srvUserId;
    private String regChalHref;
    private String fidoRegReqMsg;

    public String getSrvUserId() {
        return srvUserId;
    }

    public String getRegChalHref() {
        return regChalHref;
    }

    public String getFidoRegReqMsg() {
        return fidoRegReqMsg;
    }
}

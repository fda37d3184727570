/*
 * Read-only reply with the authReqHref link, server user ids, a token and the UAF authentication
 * request; StartLoginDataSend and ContinueLogin2DataSend set fields under these names.
 */
package com.telletro.biometric.r2fas.uap.authservice;

/**
 * Result of startQuickLogin.
 */
public class StartQuickLoginDataReceive extends StandardDataReceive {

    private String authReqHref;
    private String[] srvUserIds;
    private String jwt;
    private String fidoAuthReqMsg;

    public String getAuthReqHref() {
        return authReqHref;
    }

    public String[] getSrvUserIds() {
        return srvUserIds;
    }

    public String getJwt() {
        return jwt;
    }

    public String getFidoAuthReqMsg() {
        return fidoAuthReqMsg;
    }
}

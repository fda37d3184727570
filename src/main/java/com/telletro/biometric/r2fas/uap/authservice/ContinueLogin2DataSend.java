/*
 * Carries the authReqHref link, the UAF authentication response and deviceToken1, each filled by
 * its own setter, with no getters and null until set.
 */
package com.telletro.biometric.r2fas.uap.authservice;

/**
 * Request body for contLogin2.
 */
public class ContinueLogin2DataSend {

    private String authReqHref;
    private String fidoAuthRespMsg;
    private String deviceToken1;

    public void setAuthReqHref(String authReqHref) {
        this.authReqHref = authReqHref;
    }

    public void setFidoAuthRespMsg(String fidoAuthRespMsg) {
        this.fidoAuthRespMsg = fidoAuthRespMsg;
    }

    public void setDeviceToken1(String deviceToken1) {
        this.deviceToken1 = deviceToken1;
    }
}

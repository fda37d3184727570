package com.telletro.biometric.r2fas.uap.authservice;

/**
 * Result of contLogin: the server's verdict on the silent step and the UAF authentication request for the login.
 */
public class ContinueLoginDataReceive extends StandardDataReceive {

    private String authReqHref;
    private String fidoAuthReqMsg;
    private String fidoAuthRespMsgSil;
    private Long fidoRespCodeSil;
    private String fidoRespMsgSil;

    public String getAuthReqHref() {
        return authReqHref;
    }

    public String getFidoAuthReqMsg() {
        return fidoAuthReqMsg;
    }

    public String getFidoAuthRespMsgSil() {
        return fidoAuthRespMsgSil;
    }

    public Long getFidoRespCodeSil() {
        return fidoRespCodeSil;
    }

    public String getFidoRespMsgSil() {
        return fidoRespMsgSil;
    }
}

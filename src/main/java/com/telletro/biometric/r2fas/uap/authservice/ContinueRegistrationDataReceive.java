/*
 * Read-only reply: the server user id and the UAF registration response with its code and message,
 * beside the inherited error flag and text.
 */
package com.telletro.biometric.r2fas.uap.authservice;

/**
 * Result of contRegSinglePolicy.
 */
public class ContinueRegistrationDataReceive extends StandardDataReceive {

    private String srvUserId;
    private String fidoRegRespMsg;
    /**
     * A boxed Long, null when not filled; check it before unboxing.
     */
    private Long fidoRespCode;
    private String fidoRespMsg;

    public String getSrvUserId() {
        return srvUserId;
    }

    public String getFidoRegRespMsg() {
        return fidoRegRespMsg;
    }

    public Long getFidoRespCode() {
        return fidoRespCode;
    }

    public String getFidoRespMsg() {
        return fidoRespMsg;
    }
}

/*
 * Read-only reply adding the UAF authentication response, its code and message, and a result
 * string to the inherited error fields.
 */
package com.telletro.biometric.r2fas.uap.authservice;

/**
 * Result of contQuickLogin.
 */
public class ContinueQuickLoginDataReceive extends StandardDataReceive {

    private String fidoAuthRespMsg;
    /**
     * A boxed Long, so it is null when not filled; unboxing it unchecked throws
     * NullPointerException.
     */
    private Long fidoRespCode;
    private String fidoRespMsg;
    private String result;

    public String getFidoAuthRespMsg() {
        return fidoAuthRespMsg;
    }

    public Long getFidoRespCode() {
        return fidoRespCode;
    }

    public String getFidoRespMsg() {
        return fidoRespMsg;
    }

    public String getResult() {
        return result;
    }
}

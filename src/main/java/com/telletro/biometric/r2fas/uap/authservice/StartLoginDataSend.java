/*
 * Write-only body of a token and an array of server user ids; StartQuickLoginDataSend inherits
 * both fields unchanged.
 */
package com.telletro.biometric.r2fas.uap.authservice;

/**
 * Request body for startLogin.
 */
public class StartLoginDataSend {

    private String jwt;
    private String[] srvUserIds;

    public void setJwt(String jwt) {
        this.jwt = jwt;
    }

    public void setSrvUserIds(String[] srvUserIds) {
        this.srvUserIds = srvUserIds;
    }
}

/*
 * Read-only reply holding one token string beside the inherited error fields.
 */
package com.telletro.biometric.r2fas.uap.authservice;

/**
 * Result of getToken.
 */
public class Jwt extends StandardDataReceive {

    private String jwt;

    public String getJwt() {
        return jwt;
    }
}

/*
 * A name and value pair with plain getters and setters; both fields start null and are stored and
 * returned unchanged, with no checks.
 */
package com.telletro.biometric.r2fas.uap.authservice;

/**
 * One entry of the appConfig list that getAppConfig returns.
 */
public class AppConfigParams {

    private String paramName;
    private String paramValue;

    public String getParamName() {
        return paramName;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }
}

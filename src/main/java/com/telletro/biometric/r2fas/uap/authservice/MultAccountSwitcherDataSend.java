/*
 * Write-only body with one subscriberId, null until setSubscriberId runs; there is no getter.
 */
package com.telletro.biometric.r2fas.uap.authservice;

/**
 * Request body for getAppConfig.
 */
public class MultAccountSwitcherDataSend {

    private String subscriberId;

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }
}

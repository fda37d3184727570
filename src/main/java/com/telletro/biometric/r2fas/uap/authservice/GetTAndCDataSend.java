package com.telletro.biometric.r2fas.uap.authservice;

/**
 * Request body for requestTandC and requestAboutUs.
 */
public class GetTAndCDataSend {

    private String subscriberId;

    public GetTAndCDataSend(String subscriberId) {
        this.subscriberId = subscriberId;
    }
}

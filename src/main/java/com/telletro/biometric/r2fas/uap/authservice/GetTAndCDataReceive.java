package com.telletro.biometric.r2fas.uap.authservice;

/**
 * Result of requestTandC: the terms in each language, as HTML.
 */
public class GetTAndCDataReceive extends StandardDataReceive {

    private String tc_en;
    private String tc_tw;
    private String tc_cn;

    public String getTc_en() {
        return tc_en;
    }

    public String getTc_tw() {
        return tc_tw;
    }

    public String getTc_cn() {
        return tc_cn;
    }
}

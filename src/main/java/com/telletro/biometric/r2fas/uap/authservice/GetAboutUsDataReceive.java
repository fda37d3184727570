package com.telletro.biometric.r2fas.uap.authservice;

/**
 * Result of requestAboutUs: the page in each language, as HTML.
 */
public class GetAboutUsDataReceive extends StandardDataReceive {

    private String aboutus_en;
    private String aboutus_tw;
    private String aboutus_cn;

    public String getAboutus_en() {
        return aboutus_en;
    }

    public String getAboutus_tw() {
        return aboutus_tw;
    }

    public String getAboutus_cn() {
        return aboutus_cn;
    }
}

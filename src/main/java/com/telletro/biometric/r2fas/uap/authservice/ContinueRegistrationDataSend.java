/*
 * Request body that carries srvUserId and regChalHref, the UAF registration response, the device's
 * operating system, version, brand and model, and deviceToken1; any field left unset stays null.
 */
package com.telletro.biometric.r2fas.uap.authservice;

/**
 * Request body for contRegSinglePolicy.
 */
public class ContinueRegistrationDataSend {

    private String srvUserId;
    /**
     * StartRegistrationDataReceive exposes srvUserId and regChalHref under these same names.
     */
    private String regChalHref;
    private String fidoRegRespMsg;
    private String operatingSystem;
    private String operatingSystemVersion;
    private String brand;
    private String model;
    private String deviceToken1;

    /**
     * The only getter here, so srvUserId is the one value a caller can read back after setting it.
     */
    public String getSrvUserId() {
        return srvUserId;
    }

    public void setSrvUserId(String srvUserId) {
        this.srvUserId = srvUserId;
    }

    public void setRegChalHref(String regChalHref) {
        this.regChalHref = regChalHref;
    }

    public void setFidoRegRespMsg(String fidoRegRespMsg) {
        this.fidoRegRespMsg = fidoRegRespMsg;
    }

    public void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public void setOperatingSystemVersion(String operatingSystemVersion) {
        this.operatingSystemVersion = operatingSystemVersion;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setDeviceToken1(String deviceToken1) {
        this.deviceToken1 = deviceToken1;
    }
}

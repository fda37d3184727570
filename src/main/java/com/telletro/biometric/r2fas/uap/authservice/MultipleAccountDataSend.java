/*
 * One write-only body for several account calls; each of its seven fields has a setter and no
 * getter, so any field a caller does not set stays null.
 */
package com.telletro.biometric.r2fas.uap.authservice;

/**
 * Request body for the account calls (addAccount, addAccount2, resendOtp, getAccount).
 */
public class MultipleAccountDataSend {

    /**
     * Named fidoId here, whereas FidoID holds the same kind of value as fido_id.
     */
    private String fidoId;
    private String accountNo;
    private String partialDocId;
    private String birth;
    private String name;
    private String lang;
    private String otp;

    public void setFidoId(String fidoId) {
        this.fidoId = fidoId;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public void setPartialDocId(String partialDocId) {
        this.partialDocId = partialDocId;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }
}

/*
 * Write-only body of the subscriber, identity fields and an otp; six setters, no getters, and any
 * field left unset stays null.
 */
package com.telletro.biometric.r2fas.uap.authservice;

/**
 * Request body for startRegSinglePolicy and getLogin.
 */
public class StartRegistrationDataSend {

    /**
     * Same fields as MultipleAccountDataSend except subscriberId in place of fidoId and no lang.
     */
    private String subscriberId;
    private String accountNo;
    private String partialDocId;
    private String birth;
    private String name;
    private String otp;

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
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

    public void setOtp(String otp) {
        this.otp = otp;
    }
}

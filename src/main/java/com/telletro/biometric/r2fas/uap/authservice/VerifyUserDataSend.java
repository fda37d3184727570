/*
 * Collects the fields of a verify request, the same set as SendOTPDataSend, but with defaults, so
 * a caller need only fill in the identity fields.
 */
package com.telletro.biometric.r2fas.uap.authservice;

public final class VerifyUserDataSend {

    private String accountNo;

    private String birth;

    /**
     * The defaults are lang "TC", otpType "SMS_OTP" and validSec 120, so an object with only
     * accountNo and name set still holds these three values. The setters replace them without
     * checks, so setValidSec(0) or a negative value is kept as given.
     */
    private String lang = "TC";

    private String name;

    private String otpType = "SMS_OTP";

    private String partialDocId;

    private String subscriberId;

    private int    validSec = 120;

    public String getAccountNo() {
        return accountNo;
    }

    public String getBirth() {
        return birth;
    }

    public String getLang() {
        return lang;
    }

    public String getName() {
        return name;
    }

    public String getOtpType() {
        return otpType;
    }

    public String getPartialDocId() {
        return partialDocId;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public int getValidSec() {
        return validSec;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOtpType(String otpType) {
        this.otpType = otpType;
    }

    public void setPartialDocId(String partialDocId) {
        this.partialDocId = partialDocId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public void setValidSec(int validSec) {
        this.validSec = validSec;
    }
}

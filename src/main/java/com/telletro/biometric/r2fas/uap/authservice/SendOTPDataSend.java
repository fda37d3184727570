/*
 * Collects the values for an OTP send request: account number, birth, name, partial document id,
 * subscriber id, language, OTP type and a validSec count.
 */
package com.telletro.biometric.r2fas.uap.authservice;

public class SendOTPDataSend {

    private String accountNo;

    private String birth;

    private String lang;

    private String name;

    /**
     * Defaults to "SMS_OTP", the same text as OtpType.SMS_OTP.name().
     */
    private String otpType = "SMS_OTP";

    private String partialDocId;

    private String subscriberId;

    /**
     * Starts at 0, and lang starts null, unlike VerifyUserDataSend, which defaults them to 120 and
     * "TC".
     */
    private int    validSec;

    /**
     * Neither enum is the type of any field. lang and otpType are plain Strings, so a caller
     * passes text such as Language.TC.name(), and nothing checks it against these constants.
     */
    public enum OtpType{
        SMS_OTP
    }

    public enum Language{
        EN,
        TC,
        SC
    }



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

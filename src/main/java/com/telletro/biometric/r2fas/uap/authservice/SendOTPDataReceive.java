/*
 * Adds to StandardDataReceive a result code, a sent time, a mobile number and a validSec count
 * returned after a send.
 */
package com.telletro.biometric.r2fas.uap.authservice;

import java.util.Date;

public class SendOTPDataReceive extends StandardDataReceive{

    private int result;

    /**
     * Typed as java.util.Date here, while sentTs in VerifyUserDataReceive is a String, so code
     * written for one cannot read the other unchanged.
     */
    private Date sentTs;

    private String smsMobileNo;

    private int validSec;

    public int getResult() {
        return result;
    }

    public Date getSentTs() {
        return sentTs;
    }

    public String getSmsMobileNo() {
        return smsMobileNo;
    }

    public int getValidSec() {
        return validSec;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setSentTs(Date sentTs) {
        this.sentTs = sentTs;
    }

    public void setSmsMobileNo(String smsMobileNo) {
        this.smsMobileNo = smsMobileNo;
    }

    public void setValidSec(int validSec) {
        this.validSec = validSec;
    }
}

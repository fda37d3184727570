/*
 * Adds to StandardDataReceive a contact list, a result code, a sent time kept as text, a mobile
 * number and a validSec count returned by a verify call.
 */
package com.telletro.biometric.r2fas.uap.authservice;

import java.io.Serializable;
import java.util.List;

public final class VerifyUserDataReceive extends StandardDataReceive implements Serializable{

    /**
     * Fixes the serialized form. contactList is written with the object, so a non-null List and
     * its ContactList entries must be serializable.
     */
    private static final long serialVersionUID 		= -5576276798810270596L;

    private List<ContactList> contactList;
    private int result;
    private String sentTs;
    private String smsMobileNo;
    private int validSec;

    public List<ContactList> getContactList() {
        return contactList;
    }

    public int getResult() {
        return result;
    }

    public String getSentTs() {
        return sentTs;
    }

    public String getSmsMobileNo() {
        return smsMobileNo;
    }

    public int getValidSec() {
        return validSec;
    }

    public void setContactList(List<ContactList> contactList) {
        this.contactList = contactList;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setSentTs(String sentTs) {
        this.sentTs = sentTs;
    }

    public void setSmsMobileNo(String smsMobileNo) {
        this.smsMobileNo = smsMobileNo;
    }

    public void setValidSec(int validSec) {
        this.validSec = validSec;
    }
}

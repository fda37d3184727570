/*
 * Read-only reply: an int result that defaults to 0 and a ContactList list that stays null unless
 * filled.
 */
package com.telletro.biometric.r2fas.uap.authservice;

import java.util.List;

/**
 * Result of addAccount, addAccount2 and resendOtp.
 */
public class MultipleAccountDataReceive extends StandardDataReceive {

    private int result;
    private List<ContactList> contactList;

    public int getResult() {
        return result;
    }

    public List<ContactList> getContactList() {
        return contactList;
    }
}

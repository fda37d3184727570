package com.telletro.biometric.r2fas.uap.authservice;

/**
 * One account linked to the user, as getAccount lists it.
 */
public class LoginAccounts {

    private String name;
    private String accountNo;

    public String getName() {
        return name;
    }

    public String getAccountNo() {
        return accountNo;
    }
}

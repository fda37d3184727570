package com.qualevik.fido.client.sdk.model;

/**
 * A user account with a key on an authenticator, offered when several accounts match.
 */
public class AccountInfo {
    private String userName;

    public AccountInfo(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}

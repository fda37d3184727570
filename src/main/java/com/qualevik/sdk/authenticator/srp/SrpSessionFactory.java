package com.qualevik.sdk.authenticator.srp;

/**
 * Creates the SRP-6a session an ADoS passcode capture runs its exchange in.
 */
public class SrpSessionFactory {

    public static SrpSession create(String authenticatorId) {
        return new SrpSession(authenticatorId);
    }
}

/*
 * Declares one operation that runs requests over a collection of authenticator records and may
 * throw any exception.
 */
package com.qualevik.fido.client.sdk.auth;

import ados.auth.AuthenticatorHolder;

import java.util.Collection;

public interface AuthenticationExecutor<T extends AuthenticatorHolder> {

    void executeRequests(Collection<AuthenticatorRecord<T>> authenticatorSet) throws Exception;
}

/*
 * Holds the state that subclasses share for one authentication. authenticate must run before the
 * getters return anything useful. It stores the set, the request data and the callback, and builds
 * the record list that subclasses fill with assertions.
 */
package com.qualevik.fido.client.sdk.auth;

import ados.auth.AbstractUafOperation;
import ados.auth.AuthenticationProtocol;
import ados.auth.AuthenticationRequestData;
import ados.auth.AuthenticatorHolder;
import ados.auth.AuthenticatorSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the authentication handlers: keeps the set, the session and the listener, and one
 * record per AAID of the set, in the set's order.
 */
public abstract class BaseUafAuthenticator<T extends AuthenticatorHolder>
        extends AbstractUafOperation implements AuthenticationProtocol {

    private AuthenticationRequestData session;
    private AuthenticationCallback listener;
    private final List<AuthenticatorRecord<T>> records = new ArrayList<>();

    @Override
    public void startAuthentication(AuthenticatorSet set, AuthenticationRequestData data, AuthenticationCallback callback) {
        // A subclass can override authenticate, call super first, and then start its work;
        // AsmAuthenticationOperation does this.
        authenticate(set, data, callback);
    }

    public void authenticate(AuthenticatorSet set, AuthenticationRequestData data, AuthenticationCallback callback) {
        setAuthenticatorSet(set);
        session = data;
        listener = callback;
        // The list is only appended to. Each record starts with just its entry, found through the
        // set, and keeps signAssertion null until a subclass sets it.
        for (String aaid : set.getAaids()) {
            AuthenticatorRecord<T> record = new AuthenticatorRecord<>();
            record.entry = findEntry(set, aaid);
            records.add(record);
        }
    }

    protected AuthenticationRequestData getSession() {
        return session;
    }

    protected AuthenticationCallback getListener() {
        return listener;
    }

    protected List<AuthenticatorRecord<T>> getRecords() {
        return records;
    }
}

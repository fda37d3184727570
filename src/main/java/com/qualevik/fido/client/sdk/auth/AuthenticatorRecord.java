package com.qualevik.fido.client.sdk.auth;

import ados.auth.AuthenticatorHolder;
import ados.auth.RegistryEntryHolder;

import com.qualevik.fido.client.sdk.model.AuthenticatorSignAssertion;

/**
 * An authenticator taking part in an authentication, with the assertion it signed.
 */
public class AuthenticatorRecord<T extends AuthenticatorHolder> extends RegistryEntryHolder<T> {
    public AuthenticatorSignAssertion signAssertion;
}

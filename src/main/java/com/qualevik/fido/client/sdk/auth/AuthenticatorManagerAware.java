package com.qualevik.fido.client.sdk.auth;

import ados.auth.AuthenticatorSource;

/**
 * An operation that needs the source whose authenticators it works on.
 */
public interface AuthenticatorManagerAware {
    void setAuthenticatorManager(AuthenticatorSource manager);
}

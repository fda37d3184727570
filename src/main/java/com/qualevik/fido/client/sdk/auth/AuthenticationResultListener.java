/*
 * Callback interface that receives a single authenticator source as a result.
 */
package com.qualevik.fido.client.sdk.auth;

import ados.auth.AuthenticatorSource;

public interface AuthenticationResultListener {

    void onResult(AuthenticatorSource authenticatorBase);
}

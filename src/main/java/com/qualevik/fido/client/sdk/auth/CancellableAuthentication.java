/*
 * Cancellable UAF client operation, started with the request data, an authentication policy and a
 * UI listener that receives the operation's callbacks.
 */
package com.qualevik.fido.client.sdk.auth;

import ados.auth.AuthenticationRequestData;
import internal.fido.client.sdk.core.policy.AuthenticationPolicy;

import com.qualevik.fido.client.sdk.core.IUafCancellableClientOperation;

public interface CancellableAuthentication extends IUafCancellableClientOperation {

    void startOperation(AuthenticationRequestData authRequest, AuthenticationPolicy policy, AuthenticationUiListener authenticationCallback);
}

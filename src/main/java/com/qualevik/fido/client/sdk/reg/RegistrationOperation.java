/*
 * Cancellable registration operation, started with the registration state, the client request and
 * a callback for the outcome.
 */
package com.qualevik.fido.client.sdk.reg;

import ados.auth.RegistrationState;
import ados.policy.ClientRequest;

import com.qualevik.fido.client.sdk.core.IUafCancellableClientOperation;

public interface RegistrationOperation extends IUafCancellableClientOperation {

    void startOperation(RegistrationState requestContext, ClientRequest aidl, RegistrationCallback callback);
}

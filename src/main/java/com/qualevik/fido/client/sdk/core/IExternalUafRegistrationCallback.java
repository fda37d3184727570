/*
 * Outcome of a registration: the UAF response message or an error.
 */
package com.qualevik.fido.client.sdk.core;

public interface IExternalUafRegistrationCallback {
    void onUafRegistrationComplete(String uafResponse);

    void onUafRegistrationFailed(Error error);
}

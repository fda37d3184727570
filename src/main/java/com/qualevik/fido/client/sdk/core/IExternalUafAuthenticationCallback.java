/*
 * Outcome of an authentication: the UAF response message or an error.
 */
package com.qualevik.fido.client.sdk.core;

public interface IExternalUafAuthenticationCallback {
    void onUafAuthenticationComplete(String uafResponse);

    void onUafAuthenticationFailed(Error error);
}

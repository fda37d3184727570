/*
 * Carries the server's reply data together with its status code back.
 */
package com.qualevik.fido.client.sdk.core;

public interface IServerDataAuthenticateCallback {
    void onServerAuthenticateComplete(String serverData, short statusCode);
}

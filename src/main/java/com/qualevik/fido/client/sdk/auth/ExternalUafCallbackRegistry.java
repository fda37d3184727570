package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.core.IExternalUafAuthenticationCallback;

/**
 * Hands the answer of an external client's or ASM's authentication screen to the operation that
 * started it.
 */
public class ExternalUafCallbackRegistry {

    private static final ExternalUafCallbackRegistry instance = new ExternalUafCallbackRegistry();

    private IExternalUafAuthenticationCallback callback;

    public static ExternalUafCallbackRegistry getInstance() {
        return instance;
    }

    public void register(IExternalUafAuthenticationCallback callback) {
        this.callback = callback;
    }

    public IExternalUafAuthenticationCallback getCallback() {
        return callback;
    }
}

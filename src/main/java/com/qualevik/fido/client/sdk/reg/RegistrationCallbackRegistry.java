package com.qualevik.fido.client.sdk.reg;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IExternalUafRegistrationCallback;

/**
 * Hands the answer of an external client's or ASM's registration screen to the operation that
 * started it.
 */
public class RegistrationCallbackRegistry {

    private static final RegistrationCallbackRegistry instance = new RegistrationCallbackRegistry();

    private IExternalUafRegistrationCallback callback;

    public static RegistrationCallbackRegistry getInstance() {
        return instance;
    }

    public void register(IExternalUafRegistrationCallback callback) {
        this.callback = callback;
    }

    public void notifyRegistrationComplete(String response) {
        callback.onUafRegistrationComplete(response);
    }

    public void notifyRegistrationFailed(Error error) {
        callback.onUafRegistrationFailed(error);
    }
}

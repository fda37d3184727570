package com.qualevik.fido.client.sdk.dereg;

import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;

/**
 * Hands the answer of an external client's or ASM's deregistration screen to the operation that
 * started it.
 */
public class DeregistrationCallbackRegistry {

    private static final DeregistrationCallbackRegistry instance = new DeregistrationCallbackRegistry();

    private IUafDeregistrationCallback callback;

    public static DeregistrationCallbackRegistry getInstance() {
        return instance;
    }

    public void register(IUafDeregistrationCallback callback) {
        this.callback = callback;
    }

    public IUafDeregistrationCallback getCallback() {
        return callback;
    }
}

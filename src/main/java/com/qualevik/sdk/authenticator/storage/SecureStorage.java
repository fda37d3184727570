package com.qualevik.sdk.authenticator.storage;

import android.content.Context;

/**
 * Read access to an authenticator's own entries in its user store.
 */
public class SecureStorage {

    private final SecureStore store;

    private SecureStorage(SecureStore store) {
        this.store = store;
    }

    public static SecureStorage getInstance(Context context, String authenticatorId) throws Exception {
        return new SecureStorage(StoreFactory.getUserStore(context, authenticatorId));
    }

    public String getString(String key) throws Exception {
        return store.getValue(key);
    }
}

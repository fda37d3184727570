package com.qualevik.sdk.crypto.namespace;

/**
 * Names a key store whose keys are kept apart from other stores' keys.
 */
public class KeyStoreId {

    private final String namespace;

    public KeyStoreId(String namespace) {
        this.namespace = namespace;
    }

    public String getNamespace() {
        return namespace;
    }
}

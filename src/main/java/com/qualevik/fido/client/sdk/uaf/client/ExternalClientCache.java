package com.qualevik.fido.client.sdk.uaf.client;

import java.util.HashMap;
import java.util.Map;

/**
 * The last raw response of each external UAF client or ASM, by its identifier.
 */
public class ExternalClientCache {

    private static final ExternalClientCache instance = new ExternalClientCache();

    private final Map<String, String> responses = new HashMap<>();

    public static ExternalClientCache getInstance() {
        return instance;
    }

    public synchronized void putResponse(String id, String response) {
        responses.put(id, response);
    }
}

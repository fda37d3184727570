/*
 * A process-wide singleton that maps each AAID to its entry. Every method is synchronized on the
 * instance. The linked map keeps insertion order, so getEntries lists authenticators in the order
 * their AAIDs were first added.
 */
package ados.store;

import ados.auth.AuthenticatorEntry;

import com.qualevik.fido.client.sdk.model.Authenticator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The authenticators the SDK can use, by AAID, each with the source that manages it.
 */
public class AuthenticatorStore {

    private static final AuthenticatorStore instance = new AuthenticatorStore();

    private final Map<String, AuthenticatorEntry> entries = new LinkedHashMap<>();

    public static AuthenticatorStore getInstance() {
        return instance;
    }

    public synchronized void add(AuthenticatorEntry entry) {
        // The key comes from the entry's own authenticator. Adding another entry with the same
        // AAID replaces the old one but keeps its position.
        entries.put(entry.getAuthenticator().getAuthenticator().getAaid(), entry);
    }

    public synchronized AuthenticatorEntry getEntry(String aaid) {
        return entries.get(aaid);
    }

    public synchronized Authenticator getAuthenticator(String aaid) {
        AuthenticatorEntry entry = entries.get(aaid);
        // Returns null for an AAID the store does not hold.
        return (entry != null) ? entry.getAuthenticator().getAuthenticator() : null;
    }

    public synchronized List<AuthenticatorEntry> getEntries() {
        // Returns a copy, so callers can iterate it without holding the lock while add or clear
        // run.
        return new ArrayList<>(entries.values());
    }

    public synchronized void clear() {
        entries.clear();
    }
}

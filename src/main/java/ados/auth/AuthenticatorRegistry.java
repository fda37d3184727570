/*
 * Process-wide lookup of authenticator sources keyed by client id, held in one eagerly created
 * instance. Discovery code and the embedded factory register sources here, and callers read them
 * by id or as a list.
 */
package ados.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticatorRegistry {

    private static AuthenticatorRegistry instance = new AuthenticatorRegistry();
    /**
     * Stays null until the first register call. Both readers treat that case as empty.
     */
    Map<String, AuthenticatorSource> authenticators;


    private AuthenticatorRegistry() {
    }


    public static AuthenticatorRegistry getInstance() {
        return instance;
    }


    public AuthenticatorSource getAuthenticator(String clientId) {
        return authenticators == null ? null : authenticators.get(clientId);
    }


    /**
     * Returns a new list on every call, so changing it does not affect the registry. Its order
     * follows the HashMap and is not defined.
     */
    public List<AuthenticatorSource> getAuthenticators() {
        if (authenticators == null) {
            return new ArrayList<>();
        }

        List<AuthenticatorSource> result = new ArrayList<>(authenticators.values().size());
        for (AuthenticatorSource am : authenticators.values()) {
            result.add(am);
        }

        return result;
    }


    /**
     * Registering a second source with the same client id replaces the first.
     */
    public void register(AuthenticatorSource managerEntry) {
        if (authenticators == null) {
            authenticators = new HashMap<>();
        }

        authenticators.put(managerEntry.getClientId(), managerEntry);
    }
}

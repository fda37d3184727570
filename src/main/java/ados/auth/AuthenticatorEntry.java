package ados.auth;

/**
 * Class containing information about an authenticator that the authenticator manager
 * has access to and needs to keep track of.
 *
 * @param <T> The specific Authenticator Holder type to use for specifying the type of
 *            authenticator held by the entry.  The type T must extend AuthenticatorHolder.
 */
public class AuthenticatorEntry<T extends AuthenticatorHolder> {

    private AuthenticatorSource authenticatorManager;
    private T authenticator;

    /**
     * Constructor.
     *
     * @param authenticatorManager The authenticator manager source that handles the authenticator
     * @param authenticator        The holder for the authenticator being entered into the registry.
     */
    public AuthenticatorEntry(AuthenticatorSource authenticatorManager, T authenticator) {
        this.authenticatorManager = authenticatorManager;
        this.authenticator = authenticator;
    }

    /**
     * Get the authenticator handled by this manager.
     *
     * @return The authenticator.
     */
    public T getAuthenticator() {
        return authenticator;
    }

    /**
     * Set the authenticator manager for this entry
     *
     * @param manager The manager that handles authenticator(s) related to this entry.
     */
    public void setAuthenticatorManager(AuthenticatorSource manager) {
        this.authenticatorManager = manager;
    }

    /**
     * Get the authenticator manager for this entry
     *
     * @return The manager
     */
    public AuthenticatorSource getAuthenticatorManager() {
        return authenticatorManager;
    }
}

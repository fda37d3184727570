package ados.auth;

/**
 * Holder for a registry entry.
 */

public class RegistryEntryHolder<T extends AuthenticatorHolder> {
    /**
     * Public and null until a caller assigns it.
     */
    public AuthenticatorEntry<T> entry;
}

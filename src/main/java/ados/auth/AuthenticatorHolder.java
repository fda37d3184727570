package ados.auth;

import com.qualevik.fido.client.sdk.model.Authenticator;

/**
 * The base class used by an AuthenticatorManager to hold the protocol Authenticator data.
 * The AuthenticatorManagerBase assumes that the entries are of type AuthenticatorHolder
 * (or one of its extending classes).
 */
public class AuthenticatorHolder {


    /**
     * The protocol-specific Authenticator data.
     */
    Authenticator authenticator;

    /**
     * Constructor.
     *
     * @param authenticator         The protocol-specific Authenticator data
     */
    public AuthenticatorHolder(Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    /**
     * Get the protocol-specific Authenticator data
     * @return The protocol-specific Authenticator data
     */
    public Authenticator getAuthenticator() {
        return authenticator;
    }


}

package ados.auth;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.sdk.authenticator.AuthenticatorInstance;

/**
 * The base class used by an AuthenticatorManager to hold SDK-type authenticator
 * implementations.  This extends the AuthenticatorHolder class to include
 * an AuthenticatorInstance object for interfacing with the SDK implementation.
 */
public class SdkAuthenticatorHolder extends AuthenticatorHolder {


    /**
     * The generic (non-protocol specific) AuthenticatorInstance implementation
     */
    private AuthenticatorInstance sdkAuthenticator;

    /**
     * Constructor.
     *
     * @param authenticator Protocol specific Authenticator data.
     * @param sdkAuthenticator The SDK (non-protocol specific) AuthenticatorInstance object for the SDK authenticator.
     */
    public SdkAuthenticatorHolder(Authenticator authenticator, AuthenticatorInstance sdkAuthenticator) {
        super(authenticator);
        this.sdkAuthenticator = sdkAuthenticator;
    }

    /**
     * Get the SDK (non-protocol specific) AuthenticatorInstance.
     *
     * @return The SDK authenticator instance
     */
    public AuthenticatorInstance getSdkAuthenticator() {
        return sdkAuthenticator;
    }
}

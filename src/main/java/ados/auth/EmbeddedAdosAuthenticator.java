package ados.auth;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.sdk.authenticator.AuthCallback;

/**
 * Internal wrapper for an AuthenticatorHolder for the embedded ADoS authenticators.
 */
public class EmbeddedAdosAuthenticator extends SdkAuthenticatorHolder {
    /**
     * Constructor.
     * @param authenticator The protocol authenticator data.
     * @param sdkAuthenticator The instance object for the SDK authenticator.
     */
    public EmbeddedAdosAuthenticator(Authenticator authenticator, AuthCallback sdkAuthenticator) {
        super(authenticator, sdkAuthenticator);
    }


    @Override
    public AuthCallback getSdkAuthenticator() {
        return (AuthCallback) super.getSdkAuthenticator();
    }
}

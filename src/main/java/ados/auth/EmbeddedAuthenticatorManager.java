/*
 * Authenticator source for the authenticators built into the SDK itself, registered through
 * EmbeddedAuthenticatorFactory. Its client id is the fixed managerName, and it supplies the
 * Local/Internal operation classes for authentication, registration and deregistration.
 */
package ados.auth;

import com.qualevik.fido.client.sdk.auth.LocalUafAuthenticator;
import com.qualevik.fido.client.sdk.dereg.InternalDeregistration;
import com.qualevik.fido.client.sdk.reg.InternalRegistration;

public class EmbeddedAuthenticatorManager
        extends AuthenticatorManagerBase<SdkAuthenticatorHolder>
{
    /**
     * Used as the client id, so every instance is registered under this one key.
     */
    public static String managerName = "EmbeddedAuthenticatorManager";


    /**
     * Convenience entry point that delegates the whole registration to the factory.
     */
    public static void registerEmbeddedAuthenticators() {
        new EmbeddedAuthenticatorFactory().addToRegistry();
    }


    @Override
    protected AuthenticationProtocol createAuthenticationOperation() {
        return new LocalUafAuthenticator();
    }


    @Override
    public AuthenticatorSource.SourceType getType() {
        return SourceType.Embedded;
    }


    @Override
    protected DeregistrationProtocol createDeregistrationOperation() {
        return new InternalDeregistration();
    }


    /**
     * Returns the same id for every instance, so the registry keeps only the latest manager.
     */
    @Override
    public String getClientId() {
        return managerName;
    }


    @Override
    protected RegistrationProtocol createRegistrationOperation() {
        return new InternalRegistration();
    }
}

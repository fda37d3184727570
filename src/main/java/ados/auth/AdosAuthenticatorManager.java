/*
 * Supplies the ADoS pieces AuthenticatorManagerBase needs: the source type, the name it uses as
 * client id, and a new protocol handler for each registration, authentication or deregistration it
 * starts.
 */
package ados.auth;

import com.qualevik.fido.client.sdk.auth.AuthenticationOperation;
import com.qualevik.fido.client.sdk.dereg.DeregistrationOperation;
import com.qualevik.fido.client.sdk.reg.AdosCaptureHandler;

/**
 * AuthenticatorManager implementation for the embedded ADoS authenticators.
 */
public class AdosAuthenticatorManager extends AuthenticatorManagerBase<EmbeddedAdosAuthenticator> {

    /**
     * Because getClientId returns getName, this is the key under which buildSets groups the AAIDs
     * managed here.
     */
    public static String MANAGER_NAME = "ADoSAuthenticatorManager";

    @Override
    public RegistrationProtocol createRegistrationOperation() {
        return new AdosCaptureHandler();
    }

    @Override
    protected AuthenticationProtocol createAuthenticationOperation() {
        return new AuthenticationOperation();
    }

    @Override
    protected DeregistrationProtocol createDeregistrationOperation() {
        return new DeregistrationOperation();
    }

    @Override
    public SourceType getType() {
        return SourceType.ADoS;
    }

    @Override
    public String getName() {
        return MANAGER_NAME;
    }

    /**
     * Registers only if AuthenticatorUtils reports ADoS factors; each call then creates and
     * registers a new manager instance.
     */
    public static void registerEmbedded() {
        EmbeddedAuthenticatorRegistrar registrar = new EmbeddedAuthenticatorRegistrar();
        registrar.addToRegistry();
    }

}

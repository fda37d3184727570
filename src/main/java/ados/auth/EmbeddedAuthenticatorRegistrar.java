package ados.auth;

import ados.logging.Logger;
import ados.store.AuthenticatorStore;

import com.qualevik.fido.client.sdk.core.internal.SdkContext;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.sdk.authenticator.AuthCallback;
import com.qualevik.sdk.authenticator.AuthenticatorInstance;
import com.qualevik.sdk.authenticator.AuthenticatorInstance.VerificationFactor;
import com.qualevik.sdk.authenticator.AuthenticatorUtils;

import java.text.MessageFormat;
import java.util.List;

/**
 * The authenticator factory for wrapping the SDK's embedded ADoS authenticators.
 */
public class EmbeddedAuthenticatorRegistrar extends EmbeddedAuthenticatorFactory {

    /**
     * Create an Authenticator holder wrapper for the SDK authenticator, and add it to the given authenticator source.
     *
     * @param sdkAuthenticator         The SDK authenticator to wrap in an AuthenticatorHolder and add to the manager
     * @param factor         The primary verification factor of the embedded authenticator
     * @param authenticatorSource The authenticator source entering the new embedded authenticator entry
     */
    private void registerAuthenticator(VerificationFactor factor, AuthCallback sdkAuthenticator, AuthenticatorSource authenticatorSource) {

        Authenticator authenticator = createAuthenticator(sdkAuthenticator, factor);

        if (SdkContext.getInstance().getLicenseManager().isLicensed(authenticator.getAaid())) {
            Logger.debug("Add ADoS embedded authenticator with AAID " + authenticator.getAaid() + " to the registry");

            EmbeddedAdosAuthenticator sdkAuthHolder = new EmbeddedAdosAuthenticator(
                    authenticator, sdkAuthenticator);
            AuthenticatorEntry<EmbeddedAdosAuthenticator> entry =
                    new AuthenticatorEntry<>(authenticatorSource, sdkAuthHolder);

            authenticatorSource.addEntry(entry);
            AuthenticatorStore.getInstance().add(entry);

        } else {
            Logger.warn("Embedded authenticator with AAID " + authenticator.getAaid() + " is NOT licensed.");
        }
    }


    @Override
    protected String buildAaid(AuthenticatorInstance authenticator, VerificationFactor factor) {

        String aaid = null;

        switch (factor) {
            case FACE:
                aaid = "82";
                break;
            case PASSCODE:
                aaid = "83";
                break;
            case VOICE:
                aaid = "84";
                break;
            default:
                throw new RuntimeException("Unexpected internal ADoS authenticator factor: " + factor);

        }

        // Vendor id, '#', factor code and the two digit hex version code.
        return MessageFormat.format(
        "{0}#{1}{2}",
                "D409",
                aaid,
                (String.format(
                        "%02X",
                        authenticator.getVersionCode())));
    }

    @Override
    public void addToRegistry() {
        Logger.debug("Add ADoS Embedded Authenticators to Registry");

        List<VerificationFactor> factors = AuthenticatorUtils.getAdosAvailableFactors();

        if (factors.size() > 0) {
            AdosAuthenticatorManager authenticatorManager = new AdosAuthenticatorManager();
            AuthenticatorRegistry.getInstance().register(authenticatorManager);

            for (VerificationFactor factor : factors) {
                Logger.debug("Wrap ADoS embedded SDK ADoS authenticator with factor: " + factor);

                registerAuthenticator(factor,
                        AuthenticatorUtils.getAdosAuthenticator(factor),
                        authenticatorManager);
            }
        }
    }
}

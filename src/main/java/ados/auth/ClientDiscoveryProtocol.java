/*
 * Represents one discovered external FIDO client as an authenticator source. It keeps the client's
 * discovery data and package info, and identifies the client by an id built from its vendor and
 * version. The factory overrides return the External* operation classes, so authentication,
 * registration and deregistration go through that external client.
 */
package ados.auth;

import android.content.pm.ResolveInfo;

import com.qualevik.fido.client.sdk.auth.ExternalUafAuthenticator;
import com.qualevik.fido.client.sdk.dereg.ExternalDeregistration;
import com.qualevik.fido.client.sdk.model.DiscoveryData;
import com.qualevik.fido.client.sdk.model.UafClientIdentifier;
import com.qualevik.fido.client.sdk.reg.ExternalRegistration;

public class ClientDiscoveryProtocol
        extends AuthenticatorManagerBase<AuthenticatorHolder>
{
    private DiscoveryData discoveryData;
    private ResolveInfo resolveInfo;
    private String clientId;


    /**
     * The client id is computed once, here, from data's vendor and version, so data must not be
     * null. The registry keys this source by that id.
     */
    ClientDiscoveryProtocol(DiscoveryData data, ResolveInfo info) {
        discoveryData = data;
        resolveInfo = info;
        UafClientIdentifier id = new UafClientIdentifier(data.getClientVendor(),
                data.getClientVersion());
        clientId = id.toString();
    }


    /**
     * Each call returns a new authenticator, so no operation state is shared between calls.
     */
    @Override
    protected AuthenticationProtocol createAuthenticationOperation() {
        return new ExternalUafAuthenticator();
    }


    @Override
    public AuthenticatorSource.SourceType getType() {
        return SourceType.ClientWithIntentInterface;
    }


    @Override
    protected DeregistrationProtocol createDeregistrationOperation() {
        return new ExternalDeregistration();
    }


    @Override
    public String getClientId() {
        return clientId;
    }


    @Override
    protected RegistrationProtocol createRegistrationOperation() {
        return new ExternalRegistration();
    }


    public DiscoveryData getDiscoveryData() {
        return discoveryData;
    }


    public ResolveInfo getResolveInfo() {
        return resolveInfo;
    }
}

package com.qualevik.fido.client.sdk.core;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.model.DiscoveryData;
import com.qualevik.sdk.authenticator.UiClassProvider;

/**
 * The FIDO UAF client SDK as the application drives it.
 */
public interface IFidoSdk {

    /**
     * How authenticator UI is shown: by the authenticator SDK itself, or paged in the host app.
     */
    enum AuthenticatorChoiceUI {
        Standard, Paged
    }

    void initialise(Bundle config, UiClassProvider uiClassProvider, IUafInitialiseCallback callback);

    boolean isInitialised();

    DiscoveryData discover();

    void register(String uafRequest, IUafRegistrationCallback callback);

    void authenticate(String uafRequest, IUafAuthenticationCallback callback);

    void deregister(String uafRequest, IUafDeregistrationCallback callback);

    void notifyUafResult(String uafResponse, short statusCode);

    void reenrol(String aaid, String username, String accessCode) throws Exception;

    void reset(IUafDeregistrationCallback callback);
}

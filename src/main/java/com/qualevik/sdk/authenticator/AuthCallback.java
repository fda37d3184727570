package com.qualevik.sdk.authenticator;

import android.os.Bundle;

/**
 * Type returned for ADoS authenticators; onResult may throw any exception.
 */
public interface AuthCallback extends ConfigurableAuthenticator {

    void onResult(String msg, Bundle extras) throws Exception;

    /** Ends the ADoS capture, committing its result or not; completion goes to the listener. */
    void terminate(Bundle extensions, boolean commit, Bundle config, AuthenticatorInstance.CompletionListener listener) throws Exception;

    /** Captures the user's data again with the server's new configuration. */
    void recapture(Bundle extensions, Bundle config) throws Exception;
}

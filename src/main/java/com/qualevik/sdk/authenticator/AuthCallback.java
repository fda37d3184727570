package com.qualevik.sdk.authenticator;

import android.os.Bundle;

/**
 * Type returned for ADoS authenticators; onResult may throw any exception.
 */
public interface AuthCallback extends ConfigurableAuthenticator {

    void onResult(String msg, Bundle extras) throws Exception;
}

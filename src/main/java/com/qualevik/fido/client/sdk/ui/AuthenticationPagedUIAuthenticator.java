/*
 * Supplies the authentication hooks of PagedUIAuthenticator and passes the stored factors to every
 * sdk call. Hooks that take an instance id reuse or name an existing capture, while the fresh
 * hooks pass no instance id or start a new authentication.
 */
package com.qualevik.fido.client.sdk.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import ados.auth.AuthenticatorSet;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.sdk.authenticator.AuthenticatorInstance;
import com.qualevik.sdk.authenticator.core.CaptureController;

public class AuthenticationPagedUIAuthenticator extends PagedUIAuthenticator {

    /**
     * Name/value pairs given at construction and forwarded unchanged to each authentication call.
     */
    AuthenticatorInstance.NameValuePair[] factors;

    public AuthenticationPagedUIAuthenticator(Authenticator authenticator,
                                              AuthenticatorInstance instance, Bundle arguments,
                                              AuthenticatorInstance.AuthEventListener listener, AuthenticatorSet authenticatorSet, String[] userData, AuthenticatorInstance.NameValuePair[] factors) {
        super(authenticator, instance, arguments, listener, authenticatorSet, userData);
        this.factors = factors;
    }

    @Override
    protected CaptureController getControllerWithInstanceId(String instanceId) throws Exception{
        // Looks up the controller already active under this instance id instead of starting a new
        // authentication.
        return AuthenticatorInstance.InstanceHelper.getActiveController(instanceId);
    }

    @Override
    protected Fragment getFragmentWithInstanceId(String instanceId) throws Exception {
        return sdk.createAuthenticationFragment(instanceId, factors, arguments, listener);
    }

    @Override
    protected CaptureController getFreshController() throws Exception {
        return sdk.startAuthentication(factors, arguments, listener);
    }

    @Override
    protected Fragment getFreshFragment() throws Exception {
        // Passing null as the instance id is the only difference from getFragmentWithInstanceId.
        return sdk.createAuthenticationFragment(null, factors, arguments, listener);
    }

}

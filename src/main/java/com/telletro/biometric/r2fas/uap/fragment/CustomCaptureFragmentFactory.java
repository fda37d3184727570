/*
 * Tells the authenticator SDK which fragment classes to show. For the standard fingerprint and
 * passcode factors it swaps in this app's subclasses, in both authentication and registration. Any
 * other factor, or any non-standard authenticator type, gets the base provider's default class.
 */
package com.telletro.biometric.r2fas.uap.fragment;

import com.qualevik.sdk.authenticator.AuthenticatorInstance;
import com.qualevik.sdk.authenticator.DefaultUiClassProvider;
import com.telletro.biometric.r2fas.uap.logging.AppLog;

public class CustomCaptureFragmentFactory extends DefaultUiClassProvider {

    @SuppressWarnings("unchecked")
    @Override
    public Class<?> getAuthenticationFragment(AuthenticatorInstance.VerificationFactor factor, AuthenticatorInstance.AuthenticatorType type) {
        AppLog.info("CCFragmentFactory", "getAuthenticationFragment");
        // Both factor and type must match; a fingerprint authenticator of another type falls
        // through to the default.
        if (factor == AuthenticatorInstance.VerificationFactor.FINGERPRINT && type == AuthenticatorInstance.AuthenticatorType.STANDARD) {
            return CustomFingerprintFragment.class;

        } else if (factor == AuthenticatorInstance.VerificationFactor.PASSCODE && type == AuthenticatorInstance.AuthenticatorType.STANDARD) {
            return CustomAuthPasscodeFragment.class;
        }

        return super.getAuthenticationFragment(factor, type);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<?> getRegistrationFragment(AuthenticatorInstance.VerificationFactor factor, AuthenticatorInstance.AuthenticatorType type) {
        AppLog.info("CCFragmentFactory", "getRegistrationFragment");
        // Mirrors the authentication mapping above, using the registration subclasses.
        if (factor == AuthenticatorInstance.VerificationFactor.FINGERPRINT && type == AuthenticatorInstance.AuthenticatorType.STANDARD) {
            return CustomRegFingerprintFragment.class;
        } else if (factor == AuthenticatorInstance.VerificationFactor.PASSCODE && type == AuthenticatorInstance.AuthenticatorType.STANDARD) {
            return CustomRegPasscodeFragment.class;
        }

        return super.getRegistrationFragment(factor, type);
    }
}

/*
 * A UiClassProvider that supplies no UI classes: every method returns null for any factor, type or
 * name, so callers always get null whatever they ask for.
 */
package com.qualevik.sdk.authenticator;

public class DefaultUiClassProvider implements UiClassProvider {

    @Override
    public Class <?> getVerifyAndReenrolFragment(AuthenticatorInstance.VerificationFactor verificationFactor, AuthenticatorInstance.AuthenticatorType aType) {
        return null;
    }

    @Override
    public Class <?> getRegistrationFragment(AuthenticatorInstance.VerificationFactor verificationFactor, AuthenticatorInstance.AuthenticatorType aType) {
        return null;
    }

    /**
     * Not declared on UiClassProvider, so it can be called only through a DefaultUiClassProvider
     * reference; the same holds for getExtraAuthenticationFragment.
     */
    public Class <?> getExtraRegistrationFragment(AuthenticatorInstance.VerificationFactor verificationFactor, AuthenticatorInstance.AuthenticatorType aType, String name) {
        return null;
    }

    @Override
    public Class <?> getAuthenticationFragment(AuthenticatorInstance.VerificationFactor verificationFactor, AuthenticatorInstance.AuthenticatorType aType) {
        return null;
    }

    public Class <?> getExtraAuthenticationFragment(AuthenticatorInstance.VerificationFactor verificationFactor, AuthenticatorInstance.AuthenticatorType aType, String name) {
        return null;
    }

    /**
     * Returns null for both STANDARD and ADOS.
     */
    @Override
    public Class <?> getActivity(AuthenticatorInstance.AuthenticatorType aType) {
        return null;
    }
}

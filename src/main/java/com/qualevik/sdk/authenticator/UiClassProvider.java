/*
 * Maps a verification factor and authenticator type to UI classes: fragments for verify and
 * re-enrol, registration and authentication, plus an activity for each type.
 */
package com.qualevik.sdk.authenticator;

public interface UiClassProvider {

    Class <?> getVerifyAndReenrolFragment(AuthenticatorInstance.VerificationFactor verificationFactor, AuthenticatorInstance.AuthenticatorType aType);
    Class <?> getRegistrationFragment(AuthenticatorInstance.VerificationFactor verificationFactor, AuthenticatorInstance.AuthenticatorType aType);
    Class <?> getAuthenticationFragment(AuthenticatorInstance.VerificationFactor verificationFactor, AuthenticatorInstance.AuthenticatorType aType);
    Class <?> getActivity(AuthenticatorInstance.AuthenticatorType aType);
}

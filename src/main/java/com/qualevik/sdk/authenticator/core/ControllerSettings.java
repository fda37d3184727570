/*
 * Read-only access to string settings, the registration flag and the requested mode, one of the
 * three enum values below.
 */
package com.qualevik.sdk.authenticator.core;

public interface ControllerSettings {

    String getString(String key, String defaultValue);
    boolean isRegistration();
    ControllerSettings.AuthenticationMode getAuthenticationMode();

    enum AuthenticationMode {
        ENROL,
        VERIFY,
        VERIFY_AND_REENROL
    }
}

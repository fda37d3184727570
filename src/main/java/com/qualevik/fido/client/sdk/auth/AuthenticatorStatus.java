package com.qualevik.fido.client.sdk.auth;

/**
 * State of an authenticator reported to the key selector.
 */
public class AuthenticatorStatus {
}

package com.qualevik.fido.client.sdk.auth;

/**
 * Authentication on an ADoS authenticator: its keys are held and used like an embedded
 * authenticator's.
 */
public class AuthenticationOperation extends LocalUafAuthenticator {
}

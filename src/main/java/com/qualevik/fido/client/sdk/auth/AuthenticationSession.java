package com.qualevik.fido.client.sdk.auth;

/**
 * Options of an authentication session kept with the operation state.
 */
public class AuthenticationSession {
}

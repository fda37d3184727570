/*
 * Server authentication request: header, challenge, optional transactions and authenticator
 * policy.
 */
package com.qualevik.fido.client.sdk.model;

public class AuthenticationRequest extends UafProtocolMessageBase {
    public String challenge;
    public Transaction[] transaction;
    public Policy policy;
}

/*
 * One signed authentication assertion with its scheme and optional extensions.
 */
package com.qualevik.fido.client.sdk.model;

public class AuthenticatorSignAssertion {
    public String assertionScheme;
    public String assertion;
    public Extension[] exts;
}

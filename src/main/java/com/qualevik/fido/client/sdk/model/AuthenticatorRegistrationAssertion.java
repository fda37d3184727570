/*
 * One registration assertion: scheme, base64url assertion, optional display characteristics and
 * extensions.
 */
package com.qualevik.fido.client.sdk.model;

public class AuthenticatorRegistrationAssertion {
    public String assertionScheme;
    public String assertion;
    public DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
    public Extension[] exts;
}

/*
 * Server registration request: header, challenge, user name and authenticator policy.
 */
package com.qualevik.fido.client.sdk.model;

public class RegistrationRequest extends UafProtocolMessageBase {
    public String challenge;
    public String username;
    public Policy policy;
}

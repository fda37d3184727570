/*
 * One key to deregister, named by authenticator AAID and key ID.
 */
package com.qualevik.fido.client.sdk.model;

public class DeregisterAuthenticator {
    public String aaid;
    public String keyID;
}

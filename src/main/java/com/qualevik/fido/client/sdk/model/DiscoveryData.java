/*
 * Discovery data returned by a UAF client: its supported protocol versions, its vendor and
 * version, and the authenticators it offers. The fields are public, so the getters only read them
 * back.
 */
package com.qualevik.fido.client.sdk.model;

/**
 * UAF client discovery data.
 */
public class DiscoveryData {
    public Version[] supportedUAFVersions;
    public String clientVendor;
    public String clientVersion;
    public Authenticator[] availableAuthenticators;

    public Authenticator[] getAvailableAuthenticators() {
        return availableAuthenticators;
    }

    public String getClientVendor() {
        return clientVendor;
    }

    public String getClientVersion() {
        return clientVersion;
    }
}

package com.qualevik.fido.client.sdk.model;

/**
 * Identifies an external UAF client by the vendor and version its discovery data reports.
 */
public class UafClientIdentifier {
    private final String vendor;
    private final String version;

    public UafClientIdentifier(String vendor, String version) {
        this.vendor = vendor;
        this.version = version;
    }

    @Override
    public String toString() {
        return vendor + ":" + version;
    }
}

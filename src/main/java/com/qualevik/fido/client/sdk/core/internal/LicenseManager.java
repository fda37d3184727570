package com.qualevik.fido.client.sdk.core.internal;

/**
 * Decides which embedded authenticators the SDK may use. A licence
 * ("com.qualevik.sdk.license") is checked against its issuer's verification key; this build
 * holds none, so no licence can be verified and no AAID is licensed.
 */
public class LicenseManager {

    public boolean isLicensed(String aaid) {
        return false;
    }
}

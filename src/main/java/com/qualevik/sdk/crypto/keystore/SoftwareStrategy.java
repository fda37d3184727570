/*
 * Its isSupported never returns false, so it applies on every device.
 */
package com.qualevik.sdk.crypto.keystore;

public class SoftwareStrategy extends AbstractKeystoreStrategy {

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    protected String getTypeName() {
        return "Software";
    }
}

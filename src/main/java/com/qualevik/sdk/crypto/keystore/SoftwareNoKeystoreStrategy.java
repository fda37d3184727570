/*
 * Supported exactly when SdkVersionCheck reports no keystore support. The key store and storage
 * come from the base class.
 */
package com.qualevik.sdk.crypto.keystore;

public class SoftwareNoKeystoreStrategy extends AbstractKeystoreStrategy {

    @Override
    public boolean isSupported() {
        return !SdkVersionCheck.isKeystoreSupported();
    }

    @Override
    protected String getTypeName() {
        return "SoftwareNoKeystore";
    }
}

package com.qualevik.sdk.crypto.keystore;

import com.qualevik.sdk.crypto.CryptoManager;

/**
 * This version will not verify SDK version.
 * It simply performs a check to see if a hardware secure element is supported.
 */
public class HardwareOsStrategy extends AbstractKeystoreStrategy {
    @Override
    public boolean isSupported() {

        // Unlike the other hardware strategies, this passes at any OS level that has
        // hardware-backed keys.
        return CryptoManager.getInstance().isHardwareKeySupported();
    }

    @Override
    protected String getTypeName() {
        return "HardwareOS";
    }
}

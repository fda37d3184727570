/*
 * Applies only on API level 23 exactly, not on later levels, and only when hardware keys are
 * supported. The base class supplies the key store and storage.
 */
package com.qualevik.sdk.crypto.keystore;

import android.os.Build;

import com.qualevik.sdk.crypto.CryptoManager;

public class HardwareKeystoreApi23Strategy extends AbstractKeystoreStrategy {

    @Override
    public boolean isSupported() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.M && CryptoManager.getInstance().isHardwareKeySupported();
    }

    @Override
    protected String getTypeName() {
        return "HardwareKeystore";
    }
}

/*
 * Chooses the hardware key store when attestation and hardware keys are both supported. Its type
 * name fills in a missing options type.
 */
package com.qualevik.sdk.crypto.keystore;

import com.qualevik.sdk.crypto.CryptoManager;

public class HardwareAttestedKeystoreStrategy extends AbstractKeystoreStrategy {

    @Override
    public boolean isSupported() {
        return SdkVersionCheck.isAttestationSupported() && CryptoManager.getInstance().isHardwareKeySupported();
    }

    @Override
    protected String getTypeName() {
        return "HardwareKeystoreAttested";
    }
}

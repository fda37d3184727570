/*
 * Chooses the software key store when attestation is supported but hardware keys are not, which is
 * the complement of the hardware attested check.
 */
package com.qualevik.sdk.crypto.keystore;

import com.qualevik.sdk.crypto.CryptoManager;

public class SoftwareAttestedKeystoreStrategy extends AbstractKeystoreStrategy {

    @Override
    public boolean isSupported() {
        return SdkVersionCheck.isAttestationSupported() && !CryptoManager.getInstance().isHardwareKeySupported();
    }

    @Override
    protected String getTypeName() {
        return "SoftwareKeystoreAttested";
    }
}

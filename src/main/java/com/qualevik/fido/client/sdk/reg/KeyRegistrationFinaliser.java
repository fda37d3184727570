/*
 * Finalises registration entries for SDK authenticators. For each entry it saves the
 * authenticator's extras as key info under the AAID and encoded key ID, and records the
 * keyStoreType extra as the entry's key handle. It then builds assertion data over the final
 * challenge, has the authenticator sign it, and stores the resulting registration assertion on the
 * entry. Entries are processed in collection order, and the first failure stops the loop, leaving
 * earlier entries finalised.
 */
package com.qualevik.fido.client.sdk.reg;

import ados.auth.SdkAuthenticatorHolder;
import ados.logging.Logger;
import ados.settings.SettingsStore;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.util.Collection;

public class KeyRegistrationFinaliser
        implements RegistrationFinaliser<SdkAuthenticatorHolder> {

    private String finalChallenge;

    KeyRegistrationFinaliser(String finalChallenge) {
        this.finalChallenge = finalChallenge;
    }

    @Override
    public void finaliseEntries(Collection<RegistrationEntry<SdkAuthenticatorHolder>> sdkAuthenticators)
            throws Exception {

        for (RegistrationEntry<SdkAuthenticatorHolder> entry: sdkAuthenticators) {
            SdkAuthenticatorHolder holder = entry.entry.getAuthenticator();

            // Save the key info of the authenticator for this key ID
            SettingsStore.getInstance()
                    .saveKeyInfo(holder.getAuthenticator().getAaid(),
                            UafMessageUtils.uafEncodeKeyId(entry.keyId),
                            holder.getSdkAuthenticator().getExtras());

            // deregisterEntry later requires this handle to be non-null before it updates the
            // credential.
            entry.keyHandle = holder.getSdkAuthenticator().getExtras().getString("keyStoreType");

            byte[] assertionData = AssertionBuilder.buildAssertionData(
                    holder,
                    finalChallenge,
                    new String(entry.keyId),
                    entry.keyHandle);

            // Sign the assertion data.
            byte[] signature;
            try {
                signature = holder.getSdkAuthenticator().signData(
                        new String(entry.keyId),
                        entry.keyHandle,
                        assertionData);
            } catch (Exception e) {

                // With extendedErrorCodes enabled, a signing failure becomes
                // AUTHENTICATOR_ACCESS_DENIED carrying the exception message. Otherwise the
                // original exception propagates and is reported as UNEXPECTED_ERROR unless it is a
                // UafProcessingException.
                if (Boolean.parseBoolean(SettingsStore.getInstance().getValue("com.qualevik.sdk.extendedErrorCodes", "false"))) {
                    Logger.error("Failed to sign assertion");
                    Logger.error(Logger.getStackTrace(e));
                    throw new UafProcessingException(new Error(Error.AUTHENTICATOR_ACCESS_DENIED.getCode(), e.getMessage()));
                }
                throw e;
            }

            entry.registrationAssertion = AssertionBuilder.buildRegistrationAssertion(
                    assertionData,
                    signature,
                    null,
                    SettingsStore.getInstance().getKeyData(holder.getAuthenticator().getAaid()));
        }
    }
}

/*
 * Applies one ASM Register response to every registration entry. A non-zero status fails the whole
 * batch with UNEXPECTED_ERROR. Otherwise each entry gets a new assertion object holding the
 * response's scheme and assertion, and a key ID read from that assertion's TLV.
 */
package com.qualevik.fido.client.sdk.reg;

import ados.auth.AuthenticatorHolder;
import ados.tlv.TlvReader;
import ados.tlv.TlvWriter;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.AuthenticatorRegistrationAssertion;
import com.qualevik.fido.client.sdk.model.RegisterAsmResponse;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.util.Collection;

/**
 * Takes an ASM's Register response: a status other than OK fails; the entry gets the assertion
 * and the key ID in its key registration data.
 */
public class AsmRegistrationFinaliser implements RegistrationFinaliser<AuthenticatorHolder> {

    private final RegisterAsmResponse response;

    public AsmRegistrationFinaliser(RegisterAsmResponse response) {
        this.response = response;
    }

    @Override
    public void finaliseEntries(Collection<RegistrationEntry<AuthenticatorHolder>> entries) {
        // Checked before the loop, so a failing status leaves every entry untouched.
        if (response.statusCode != 0) {
            throw new UafProcessingException(Error.UNEXPECTED_ERROR);
        }
        for (RegistrationEntry<AuthenticatorHolder> entry : entries) {
            // Each entry gets its own assertion object, but all of them hold the same scheme and
            // assertion. With several entries, they therefore all end up with the same key ID.
            entry.registrationAssertion = new AuthenticatorRegistrationAssertion();
            entry.registrationAssertion.assertionScheme = response.responseData.assertionScheme;
            entry.registrationAssertion.assertion = response.responseData.assertion;
            // The key ID is the raw value under TAG_KEYID in the base64url-decoded assertion.
            entry.keyId = TlvReader.find(UafMessageUtils.base64UrlDecode(response.responseData.assertion), TlvWriter.TAG_KEYID);
        }
    }
}

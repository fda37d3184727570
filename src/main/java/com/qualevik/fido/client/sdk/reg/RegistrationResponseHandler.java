/*
 * Matches each registration entry to an assertion in an external client's response by AAID. Each
 * assertion is base64url-decoded and its TAG_AAID value is compared with the entry's authenticator
 * AAID. On a match, the entry takes that assertion and its TAG_KEYID value.
 */
package com.qualevik.fido.client.sdk.reg;

import ados.auth.AuthenticatorHolder;
import ados.tlv.TlvReader;
import ados.tlv.TlvWriter;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.AuthenticatorRegistrationAssertion;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.util.List;

/**
 * Takes an external client's registration response: each entry gets the assertion whose key
 * registration data names its AAID, and the key ID it holds.
 */
public class RegistrationResponseHandler {

    private final RegistrationResponse response;

    public RegistrationResponseHandler(RegistrationResponse response) {
        this.response = response;
    }

    public void process(List<RegistrationEntry<AuthenticatorHolder>> entries) {
        for (RegistrationEntry<AuthenticatorHolder> entry : entries) {
            String aaid = entry.entry.getAuthenticator().getAuthenticator().getAaid();
            // Every assertion is scanned without stopping, so if several carry the same AAID, the
            // last one wins.
            for (AuthenticatorRegistrationAssertion assertion : response.assertions) {
                byte[] tlv = UafMessageUtils.base64UrlDecode(assertion.assertion);
                // The AAID bytes are turned into a string with the platform default charset.
                if (aaid.equals(new String(TlvReader.find(tlv, TlvWriter.TAG_AAID)))) {
                    entry.registrationAssertion = assertion;
                    entry.keyId = TlvReader.find(tlv, TlvWriter.TAG_KEYID);
                }
            }
            // An entry that no assertion matched fails the whole call with PROTOCOL_ERROR. Entries
            // processed before it keep the assertions already set.
            if (entry.registrationAssertion == null) {
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }
        }
    }
}

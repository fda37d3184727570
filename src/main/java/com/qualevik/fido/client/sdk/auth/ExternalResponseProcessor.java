/*
 * Fills each authenticator record with a sign assertion taken from an authentication response
 * received from outside. The assertion chosen is the one whose TLV AAID field equals the AAID of
 * the record's authenticator, and the batch is rejected when a record finds none.
 */
package com.qualevik.fido.client.sdk.auth;

import ados.auth.AuthenticatorHolder;
import ados.tlv.TlvReader;
import ados.tlv.TlvWriter;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.AuthenticationResponse;
import com.qualevik.fido.client.sdk.model.AuthenticatorSignAssertion;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.util.Collection;

/**
 * Takes an external client's authentication response: each record gets the assertion whose
 * signed data names its AAID.
 */
public class ExternalResponseProcessor implements AuthenticationExecutor<AuthenticatorHolder> {

    private final AuthenticationResponse response;

    public ExternalResponseProcessor(AuthenticationResponse response, AuthenticatorKeySelector keySelector) {
        this.response = response;
    }

    @Override
    public void executeRequests(Collection<AuthenticatorRecord<AuthenticatorHolder>> records) {
        for (AuthenticatorRecord<AuthenticatorHolder> record : records) {
            // Every assertion is base64url-decoded and its AAID tag is read as a string for the
            // comparison. The loop does not stop at a match, so when several assertions match, the
            // last one is kept.
            String aaid = record.entry.getAuthenticator().getAuthenticator().getAaid();
            for (AuthenticatorSignAssertion assertion : response.assertions) {
                byte[] tlv = UafMessageUtils.base64UrlDecode(assertion.assertion);
                if (aaid.equals(new String(TlvReader.find(tlv, TlvWriter.TAG_AAID)))) {
                    record.signAssertion = assertion;
                }
            }
            // A record left without a match fails with PROTOCOL_ERROR, and records processed
            // before it keep the assertion they were given.
            if (record.signAssertion == null) {
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }
        }
    }
}

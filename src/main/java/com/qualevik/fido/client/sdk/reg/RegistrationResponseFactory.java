/*
 * Builds a registration response that echoes the request's header and carries the final challenge
 * and exactly one assertion.
 */
package com.qualevik.fido.client.sdk.reg;

import com.qualevik.fido.client.sdk.model.AuthenticatorRegistrationAssertion;
import com.qualevik.fido.client.sdk.model.RegistrationRequest;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;

public class RegistrationResponseFactory {

    /**
     * The response to the request with one assertion (FIDO UAF protocol, RegistrationResponse).
     */
    public static RegistrationResponse create(RegistrationRequest request, String finalChallenge, AuthenticatorRegistrationAssertion assertion) {
        RegistrationResponse response = new RegistrationResponse();
        // The header object is shared with the request, not copied, so later changes through
        // either one show in both.
        response.header = request.header;
        response.fcParams = finalChallenge;
        response.assertions = new AuthenticatorRegistrationAssertion[] { assertion };
        return response;
    }
}

package com.qualevik.fido.client.sdk.model;

/**
 * ASM response (FIDO UAF ASM API, ASMResponse) of a Register or Authenticate request: status 0 is
 * UAF_ASM_STATUS_OK; the output holds the authenticator's assertion.
 */
public class RegisterAsmResponse {
    public short statusCode;
    public Out responseData;

    public static class Out {
        public String assertionScheme;
        public String assertion;
    }
}

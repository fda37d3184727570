/*
 * ASM GetInfo response: status code and the authenticators the ASM reports.
 */
package com.qualevik.fido.client.sdk.model;

public class GetInfoAsmResponse {
    public short statusCode;
    public Out responseData;

    public static class Out {
        public AsmAuthenticatorInfo[] Authenticators;
    }
}

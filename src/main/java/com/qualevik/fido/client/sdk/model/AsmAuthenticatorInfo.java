package com.qualevik.fido.client.sdk.model;

/**
 * An authenticator as an ASM describes it (FIDO UAF ASM API, AuthenticatorInfo).
 */
public class AsmAuthenticatorInfo {
    public short authenticatorIndex;
    public Version[] asmVersions;
    public String aaid;
    public String assertionScheme;
    public short[] attestationTypes;
    public long userVerification;
    public String title;
    public String description;
}

package com.qualevik.fido.client.sdk.model;

/**
 * ASM request (FIDO UAF ASM API, ASMRequest): the fields every request carries.
 */
public class AsmRequest {

    public enum Type { GetInfo, Register, Authenticate, Deregister }

    public Type requestType;
    public Version asmVersion;
    public Short authenticatorIndex;
}

package com.qualevik.fido.client.sdk.model;

/**
 * UAF operation header (OperationHeader dictionary).
 */
public class OperationHeader {
    public Version upv;
    public Operation op;
    public String appID;
    public String serverData;
    public Extension[] exts;
}

package com.qualevik.fido.client.sdk.model;

/**
 * UAF operation names as they appear in the operation header.
 */
public enum Operation {
    Reg, Auth, Dereg
}

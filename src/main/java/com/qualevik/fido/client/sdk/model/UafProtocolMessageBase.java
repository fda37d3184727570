package com.qualevik.fido.client.sdk.model;

/**
 * Common base of the UAF protocol messages: each carries an operation header.
 */
public class UafProtocolMessageBase {
    public OperationHeader header;
}

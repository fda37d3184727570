package com.qualevik.fido.client.sdk.model;

/**
 * A UAF protocol message as the client API passes it (FIDO UAF client API, UAFMessage).
 */
public class UAFMessage {
    public String uafProtocolMessage;
}

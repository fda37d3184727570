package com.qualevik.fido.client.sdk.uaf.client;

/**
 * What a message to an external UAF client asks for.
 */
public enum UafOperationType {
    Discover, Registration, Authentication, Deregistration
}

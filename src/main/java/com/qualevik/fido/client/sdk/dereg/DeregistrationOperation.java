package com.qualevik.fido.client.sdk.dereg;

/**
 * Deregistration on an ADoS authenticator: its keys are held like an embedded authenticator's.
 */
public class DeregistrationOperation extends InternalDeregistration {
}

package com.qualevik.fido.client.sdk.model;

/**
 * Sent empty: no TLS channel data is bound to the final challenge.
 */
public class ChannelBinding {
}

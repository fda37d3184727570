/*
 * Gives the authenticator id and instance id a controller belongs to.
 */
package com.qualevik.sdk.authenticator.core;

public interface ControllerIdentity {

    String getAuthenticatorId();

    String getInstanceId();
}

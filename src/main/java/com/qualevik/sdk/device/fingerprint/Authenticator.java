package com.qualevik.sdk.device.fingerprint;

import android.os.Bundle;

import java.security.Signature;

/**
 * Common contract for the fingerprint back ends. Each subclass reports results only through the
 * AuthCallback passed to authenticate.
 */
public abstract class Authenticator {

	/**
	 * Checks whether at least one finger is enrolled in the device
	 * @return True if a finger is enrolled
	 **/
    public abstract boolean hasEnrolledFingerprints();

	/**
	 * Checks whether the device has a finger sensor
	 * @return True if a sensor is detected
	 **/
    public abstract boolean isHardwareDetected();

	/**
	 * Starts authentication
	 * @param signature The signature that required user authenticated
	 * @param parameters The parameters for the authentication attempt
	 * @param callback The callback used to communicate the result of authentication
	 **/
    public abstract void authenticate(Signature signature, Bundle parameters, AuthCallback callback) throws IllegalArgumentException;

	/**
	 * Cancels any pending authentication
	 **/
    public abstract void cancel();

	/**
	 * Subclasses call this with true when a prompt starts and false when it ends. The base class
	 * ignores both.
	 */
	void setAuthenticating(boolean authenticating) {
		// No-op by default
	}

}

/*
 * Receives the outcome of one fingerprint or biometric authentication: an error, a rejected
 * finger, or success.
 */
package com.qualevik.sdk.device.fingerprint;

public interface AuthCallback {

	void onError(int errorCode, CharSequence errString);

	void onFailed();

	void onSucceeded();

}

/*
 * Reports success data, an error, or a failed attempt with its running count.
 */
package com.qualevik.sdk.device;

public interface AuthenticationCallback {
    void onSuccess(byte[] signatureData);
    void onError(int errCode, CharSequence errString);
    void onAttemptFailed(int failedAttemptsSoFar);
}

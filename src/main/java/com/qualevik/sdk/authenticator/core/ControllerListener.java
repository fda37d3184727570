/*
 * Receives the controller that finished, as notified through its completion.
 */
package com.qualevik.sdk.authenticator.core;

public interface ControllerListener {

    void onComplete(CaptureController controller);
}

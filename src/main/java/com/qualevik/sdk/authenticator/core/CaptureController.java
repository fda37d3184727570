/*
 * Combines identity and settings with a completion call and the listener it notifies.
 */
package com.qualevik.sdk.authenticator.core;

public interface CaptureController extends ControllerIdentity, ControllerSettings {

    void complete();

    void setListener(ControllerListener listener);
}

package com.qualevik.sdk.authenticator.capture.callback;

import com.qualevik.sdk.authenticator.core.CaptureController;

/**
 * Callback that receives a capture controller.
 */
public interface CaptureCallback {

    /**
     *
     * @param controller - The controller instance.
     */
    void onCaptured(CaptureController controller);
}

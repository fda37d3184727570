/*
 * Contract letting a host cancel a capture fragment and flag that cancel as coming from the
 * parent; CaptureListener carries completion, or failure with code and message, back to the host.
 */
package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;

/**
 * Prototype defining custom UI requirements for fragment implementation
 */
public interface CancellableCaptureFragment {

	public void cancel();
	public void setCancelledByParentActivity(boolean isCancelledByParentActivity);
		
	public interface CaptureListener {
		void onCaptureComplete(Bundle extras);
		void onCaptureFailed(Bundle extras, int errorCode, String errorMessage);
	}
}

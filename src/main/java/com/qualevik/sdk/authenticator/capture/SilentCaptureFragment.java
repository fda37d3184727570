package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.sdk.authenticator.R;

public class SilentCaptureFragment extends CaptureFragment {

	private CaptureDelay finishDelay = CaptureDelay.DEFAULT;
	
	public CaptureDelay getFragmentFinishDelay() {
		return finishDelay;
	}

	protected void completeSilentCapture() {
		// Completion callback
		if (getBooleanExtension("ui", false)) {
			// Ensure that any messages displayed in the UI can be seen by delaying the 
			// completion.
			completeCaptureAndRegisterKeys(this.getFragmentFinishDelay());
		}
		else {
			// Not providing any UI so no need to delay.
			completeCaptureAndRegisterKeys(0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		// Without the ui extension and outside a managed context, no view is returned and nothing
		// is shown.
		if (getBooleanExtension("ui", false) || isManaged()) {
			view = inflater.inflate(R.layout.daon_silent, container, false);
		}
		return view;
	}

	@Override
	public void start() {
		// Complete the capture..
		completeSilentCapture();
	}
}

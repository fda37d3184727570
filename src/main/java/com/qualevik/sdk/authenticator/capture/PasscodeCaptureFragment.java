/*
 * Passcode capture fragment. createView inflates the layout, binds the PIN field to the
 * restrictions manager and runs authenticate when ENTER is released, and start focuses the field
 * and opens the keyboard. authenticate checks the entry through authenticatePasscode and clears
 * the field on failure, while server failures re-enable the field and hiding the fragment closes
 * the keyboard.
 */
package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.loader.KeyboardUtils;

/**
 * Custom UI capture fragment for passcode entry
 */
public class PasscodeCaptureFragment extends BasePasscodeFragment {
	
	private EditText passcodeField;

	protected void authenticate() {

		if (null != passcodeField) {
			// The field is disabled while the entry is checked so it cannot be resubmitted; reset
			// and onServerAuthenticationFailed are what enable it again.
			passcodeField.setEnabled(false);

			final String value = passcodeField.getText().toString();
			
			switch (authenticatePasscode(value)) {
                case EMPTY_PASSCODE:
                    showMessage(getString(R.string.passcode_empty), false);
                    reset();
                    return;
				case NO_MATCH:
				case MATCH_FAILED:
					break;
				// Any other result returns with the field still disabled.
				default:
					return;
			}
			showMessage(R.string.passcode_verify_failed, false);
			reset();
		}
	}

	@Override
	protected void onAttempt(int attempt, boolean attemptsLow) {
		
		// Nothing is shown for an attempt unless attempts are running low.
		if (attemptsLow) {
			final int replyMessageId = R.string.passcode_verify_warning;
			showMessage(replyMessageId, false);
		}
	}
	
	@Override
    protected void onServerAuthenticationFailed(int errorCode, String errorMessage) {

		super.onServerAuthenticationFailed(errorCode, errorMessage);
		
		if (null != passcodeField) {
			passcodeField.setEnabled(true);
			passcodeField.setText("");
			passcodeField.requestFocus();
		}
    }
		
	@Override
	protected void onVisible(boolean isVisible) {
		
		if (null != passcodeField && false == isVisible) {
			KeyboardUtils.hide(getActivity(), passcodeField);
		}
	}

	protected void reset() {
		
		if (null != passcodeField) {
			passcodeField.setEnabled(true);
			passcodeField.setText("");
		}
	}

	@Override
    public void start() {

		if (null != passcodeField) {
			
			passcodeField.requestFocus();

			if(!isManaged()) {
				
				// Unmanaged fragments show the keyboard after a 100 ms delay through a new
				// Handler; managed ones show it immediately.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						KeyboardUtils.show(getActivity(), passcodeField);
					}
				}, 100);
			}
			else {
				KeyboardUtils.show(getActivity(), passcodeField);
			}
		}
	}

	@Override
    protected ViewGroup createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.daon_authenticate_passcode, container, false);

		if (null != rootView) {
			
			passcodeField = rootView.findViewById(R.id.pin);
			passcodeField.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					// Authenticate when the ENTER key is released
					if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
						authenticate();
					}
					// Returning false lets the key event continue to the field's normal handling.
					return false;
				}
            });
			
			getPasscodeRestrictionsManager().bindInput(passcodeField);
		}

		return rootView;
	}

}

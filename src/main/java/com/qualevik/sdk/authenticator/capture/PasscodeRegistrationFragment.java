/*
 * Collects a new passcode twice and registers it when both entries match and pass the restrictions
 * manager. createView binds both fields and runs enroll() when Enter is released in the
 * confirmation field. enroll() disables the fields while checking, and a rejection or a server
 * failure calls reset() to clear both for re-entry. start() focuses the passcode field and shows
 * the keyboard, and hiding the fragment hides the keyboard.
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
 * Passcode capture fragment.
 */
public class PasscodeRegistrationFragment extends BasePasscodeFragment {

	private EditText passcodeField;
	private EditText confirmField;
	
	protected void enroll() {
		if (passcodeField != null && confirmField != null) {
			// Disable fields so that they can't be changed while we enroll
			// the passcode.
			passcodeField.setEnabled(false);
			confirmField.setEnabled(false);
			String pin = passcodeField.getText().toString();
			String confirm = confirmField.getText().toString();
			// A non-null value is a restriction failure whose text is shown; only a null result
			// goes on to the comparison with the confirmation.
			CaptureInputHandler.CaptureValue value = getPasscodeRestrictionsManager().createValue(pin);
			if (value != null) {
				showMessage(value.getValue(), false);
			}
			else if (pin.equals(confirm)) {
				showMessage(R.string.passcode_enroll, false);
	        	// Returns without reset(), so the fields stay disabled while registration runs.
	        	registerPasscode(pin);
	        	return;
			}
			else {
				showMessage(getString(R.string.passcode_mismatch), false);	
			}
			reset();
		}
	}

	@Override
	protected void onServerAuthenticationFailed(int errorCode, String errorMessage) {
		super.onServerAuthenticationFailed(errorCode, errorMessage);
		reset();
	}

	@Override
	protected void onVisible(boolean isVisible) {
		if (passcodeField != null) {
			if (!isVisible) {
				KeyboardUtils.hide(getActivity(), passcodeField);
			}
		}
	}

	protected void reset() {
		if (passcodeField != null && confirmField != null) {
			// Enable fields so as the confirmation was invalid
			// the user must enter them both again.
			passcodeField.setEnabled(true);
			passcodeField.setText("");
			confirmField.setEnabled(true);
			confirmField.setText("");
			passcodeField.requestFocus();
		}
	}

	@Override
	protected void start() {
		if (passcodeField != null) {
			passcodeField.requestFocus();
			// Show the keyboard after a short delay when not managed.
			if(!isManaged()) {
				// Unmanaged fragments show the keyboard 100 ms later through a Handler on the
				// current thread; managed ones show it at once.
				new Handler().postDelayed(new Runnable() {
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
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.daon_register_passcode, container, false);
		if (view != null) {
	        passcodeField = view.findViewById(R.id.pin);
	        confirmField = view.findViewById(R.id.confirm);
	        confirmField.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
					if ((keyCode == KeyEvent.KEYCODE_ENTER) && (keyEvent.getAction() == KeyEvent.ACTION_UP)) {
						enroll();
					}
					// Returning false leaves the key event unconsumed, so other handlers still
					// receive it.
					return false;
				}
	        });
			getPasscodeRestrictionsManager().bindInput(passcodeField);
			getPasscodeRestrictionsManager().bindInput(confirmField);
		}
		return view;
	}
}

/*
 * Replaces the SDK's passcode registration screen with a custom layout and checks the two typed
 * passcodes before handing over to the SDK's enroll step. onCreateView builds the view through the
 * parent, reads the weak-code list from the SDK extension, and wires both the confirm button and
 * the Enter key on the confirm field to cusenroll. cusenroll locks both fields, runs its checks in
 * a fixed order, and calls reset on every path except a successful enroll. The two showMessage
 * overrides show each message as a dialog.
 */
package com.telletro.biometric.r2fas.uap.fragment;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qualevik.sdk.authenticator.capture.PasscodeRegistrationFragment;
import com.telletro.biometric.r2fas.uap.R;
import com.telletro.biometric.r2fas.uap.logging.AppLog;
import com.telletro.biometric.r2fas.uap.util.SharedPreferencesHelper;

public class CustomRegPasscodeFragment extends PasscodeRegistrationFragment {
    /**
     * Shortest accepted passcode; a five-character entry such as abc12 is rejected as too short.
     */
    private int minLength = 6;
    private String weakcodes;
    /**
     * Requires at least one digit and at least one ASCII letter, and nothing else: abc123 matches,
     * 123456 fails for lack of a letter, and abc-123 fails on the hyphen.
     */
    private String AlphanumericRegex = "^(?=.*[0-9])(?=.*[a-zA-Z])([a-zA-Z0-9]+)$";

    public Button confirmBtn;
    public Button cancelBtn;

    public TextView mProgressPointer;

    public EditText passcodeEditText;
    public EditText confirmEditText;

    /**
     * Checks run in the order empty, too short, mismatch, weak, not alphanumeric, and only the
     * first failure is reported. Both fields are disabled before the checks; reset enables and
     * clears them again.
     */
    protected void cusenroll() {
        passcodeEditText.setEnabled(false);
        confirmEditText.setEnabled(false);

        String passcode = passcodeEditText.getText().toString();
        String confirm = confirmEditText.getText().toString();
        if (passcode.length() == 0) {
            showMessage(getString(R.string.passcode_empty), false);
        } else if (passcode.length() < minLength) {
            showMessage(getString(R.string.passcode_too_short), false);
        } else if (!passcode.equals(confirm)) {
            showMessage(getString(R.string.passcode_mismatch), false);
        } else if (com.qualevik.sdk.authenticator.loader.PasscodeChecker.isWeak(weakcodes, passcode)) {
            showMessage(getString(R.string.passcode_too_weak), false);
        }
        else if (!passcode.matches(AlphanumericRegex)) {
            showMessage(R.string.text_register_step4__message_alph, false);
        } else {
            try {
                // On success the method returns before reset, so both fields stay disabled and
                // keep their text.
                enroll();
                return;
            } catch (Exception e) {
                showMessage(R.string.passcode_enroll_failed, false);
                // The failure goes to the SDK as well as to the user, and the fields are then
                // reset below.
                captureFailed(2002, e.getMessage(), 500);
            }
        }
        reset();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.info("CustomPasscodeFragment", "onCreateView");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The weak codes given to the SDK, as its own passcode restrictions read them.
        weakcodes = getExtension("weakcodes", null);
        /*
        可以找到控件之後,
        赋值或者事件绑定;
         */
        mProgressPointer = v.findViewById(R.id.textView9);
        // When the stored use_passcode flag is set, the step pointer shows the step-three wording
        // instead.
        if ( SharedPreferencesHelper.loadBoolean("use_passcode", false, getContext())) {
            mProgressPointer.setText(R.string.text_register_step3__pointer);
        }

        passcodeEditText = v.findViewById(R.id.pin);
        confirmEditText = v.findViewById(R.id.confirm);

        cancelBtn = v.findViewById(R.id.buttonCancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        confirmBtn = v.findViewById(R.id.regPasscodeConfirmBtn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cusenroll();
            }
        });

        confirmEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key release triggers, so one press of Enter submits once rather than on
                // both down and up.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    cusenroll();
                }
                // Returning false leaves the key event for the field's default handling.
                return false;
            }
        });

        return v;
    }

    @Override
    protected void reset() {
        // Clears both fields and puts focus back on the first one, so the user starts over from
        // the top.
        passcodeEditText.setEnabled(true);
        passcodeEditText.setText("");
        confirmEditText.setEnabled(true);
        confirmEditText.setText("");
        passcodeEditText.requestFocus();
    }

    @Override
    protected void showMessage(String message, boolean fatal) {
        if (getActivity() != null) {
            SimpleMessageDialogFragment.newInstance(message)
                    .show(getActivity().getFragmentManager(), "simpleMessageDialog");
        }
    }

    @Override
    protected void showMessage(int message, boolean fatal) {
        // A zero resource id means no message and is skipped; nothing is shown once the fragment
        // has no activity.
        if (message != 0 && getActivity() != null) {
            SimpleMessageDialogFragment.newInstance(getActivity().getString(message))
                    .show(getActivity().getFragmentManager(), "simpleMessageDialog");
        }
    }

}

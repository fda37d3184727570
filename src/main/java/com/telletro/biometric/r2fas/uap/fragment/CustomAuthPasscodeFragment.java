/*
 * Customizes the authenticator SDK's passcode capture screen. It hooks the layout's cancel and
 * verify buttons to the base class's cancel and authenticate, and shows every message in a
 * SimpleMessageDialogFragment. After each authenticate call it copies the authenticator's lockout
 * seconds into the "pin_lock_timer" preference, where CountdownDialogFragment reads them. On start
 * it shows a warning when the "pin_lock_counter" preference equals 2.
 */
package com.telletro.biometric.r2fas.uap.fragment;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.qualevik.sdk.authenticator.capture.PasscodeCaptureFragment;
import com.qualevik.sdk.authenticator.storage.StoreFactory;
import com.telletro.biometric.r2fas.uap.R;
import com.telletro.biometric.r2fas.uap.util.SharedPreferencesHelper;

public class CustomAuthPasscodeFragment extends PasscodeCaptureFragment {
    private EditText passcodeField;

    /**
     * Public, and null when the inflated layout has no view with the matching id.
     */
    public Button confirmBtn;
    public Button cancelBtn;




    /**
     * Stores the lockout seconds from the default store for this authenticator under "pin_lock_timer", which
     * CountdownDialogFragment reads as seconds. On any exception the trace is printed and the
     * stored value is left unchanged.
     */
    private void saveLockoutTimer() {
        try {

            SharedPreferencesHelper.saveInt("pin_lock_timer", StoreFactory.getDefaultStore(getContext()).getLockoutSeconds(getAuthenticatorId()),
                  getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void authenticate() {


        super.authenticate();
        // Runs after the base authentication call returns, so the saved seconds are whatever the
        // store reports at that point.
        saveLockoutTimer();
    }





    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Only portrait supported below API26.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // This second call replaces the first, so the final request on the host activity is
            // sensor portrait, which allows either portrait direction.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        View v;

        // The view comes from the base class, so the button lookups below depend on the ids its
        // layout uses.
        v = super.onCreateView(inflater, container, savedInstanceState);


        cancelBtn = v.findViewById(R.id.buttonCancel);
        // Skipped when the layout has no such button, which leaves the button without a click
        // handler.
        if(cancelBtn != null)
        {
            cancelBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    cancel();
                }
            });
        }

        confirmBtn = v.findViewById(R.id.buttonVerifyAccount);
        if(confirmBtn != null)
        {
            confirmBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    authenticate();
                }
            });
        }
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();


        // Only the exact value 2 triggers the warning. It shows again on every onStart, for
        // example after returning from another app.
        if (SharedPreferencesHelper.loadInt("pin_lock_counter", 0, getContext()) == 2) {
            SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_text_too_many_failed_warning))
                    .show(getActivity().getFragmentManager(), "simpleMessageDialog");


        }
    }

    @Override
    protected void showMessage(String message, boolean isError)
    {

        if (getActivity() == null) {
            return;
        }

        // isError is not read, so errors and plain messages appear in the same dialog in both
        // overloads.
        SimpleMessageDialogFragment.newInstance(message)
                .show(getActivity().getFragmentManager(), "simpleMessageDialog");

    }

    @Override
    protected void showMessage(int messageId, boolean isError) {

        // An id of 0 is skipped, because 0 is never a valid resource id.
        if (messageId == 0 || getActivity() == null) {
            return;
        }

        SimpleMessageDialogFragment.newInstance(getActivity().getString(messageId))
                .show(getActivity().getFragmentManager(), "simpleMessageDialog");




    }

}

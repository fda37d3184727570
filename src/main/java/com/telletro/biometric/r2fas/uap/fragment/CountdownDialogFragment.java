/*
 * Shows a dialog that counts down the lockout seconds stored under the "pin_lock_timer"
 * preference, and closes itself when the count ends or OK is tapped. CustomAuthPasscodeFragment
 * writes that value after each passcode attempt, so the dialog starts from the last value stored.
 * The timer is created in onCreateView and ticks once per second.
 */
package com.telletro.biometric.r2fas.uap.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telletro.biometric.r2fas.uap.R;
import com.telletro.biometric.r2fas.uap.util.SharedPreferencesHelper;

public class CountdownDialogFragment extends DialogFragment {
    public static final String TAG = "CountdownDialogFragment";


    private Button okButton;
    private TextView mTitle;
    private CountDownTimer mCounter;

    /**
     * Creates a new instance of the dialog.
     */
    public static CountdownDialogFragment newInstance() {
        // The arguments bundle is empty; attaching it lets the framework recreate the fragment
        // with the same arguments.
        CountdownDialogFragment frag = new CountdownDialogFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.countdown_dialog, container, false);

        mTitle = dialogView.findViewById(R.id.countDown);
        okButton = dialogView.findViewById(R.id.okBtn);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();

            }

        });
        // Reads 0 when nothing has been stored; then no timer starts and the title keeps the text
        // the layout gives it.
        int secondsLeft = SharedPreferencesHelper.loadInt("pin_lock_timer", 0, getActivity());

        // For example, 30 stored seconds give 30000 ms, counted down in steps of 1000 ms.
        int milliSecondsLeft = secondsLeft * 1000;
        if (milliSecondsLeft > 0) {
            mCounter = new CountDownTimer(milliSecondsLeft, 1000) {
                @Override
                public void onFinish() {
                    // The timer keeps running after the dialog leaves its activity, so both
                    // callbacks check attachment before touching the fragment.
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    dismiss();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division truncates, so 29600 ms left shows as 29.
                    int secondsRemaining = (int) (millisUntilFinished / 1000);
                    if (getActivity() == null || !isAdded()) {

                    } else {
                        mTitle.setText(getString(R.string.error_msg_text_user_lock_sec_remain, String.valueOf(secondsRemaining)));
                    }
                }
            }.start();
        }

        return dialogView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

}

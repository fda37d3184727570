/*
 * Shows a titled alert with one button that closes it and calls an optional listener. The
 * factories store the message and an optional button label in the arguments and keep the listener
 * in a field. onCreateDialog reads those arguments back to build the AlertDialog. show adds the
 * fragment with a commit that tolerates saved state.
 */
package com.telletro.biometric.r2fas.uap.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

import com.telletro.biometric.r2fas.uap.R;

/**
 * One-button message dialog. The message travels in the arguments Bundle; the listener stays with
 * this instance, as it cannot be rebuilt from a parcel when the system restores the dialog in a new
 * process.
 */
public final class SimpleMessageDialogFragment extends DialogFragment {

    /**
     * Matches the tag string that SettingOptionFragment passes to show.
     */
    public static final String TAG = "simpleMessageDialog";

    private static final String ARGS_MESSAGE = "args.message";
    private static final String ARGS_OK_BTN = "args.okbtn";

    private OnClickListener listener;

    public interface OnClickListener extends Parcelable {
        void onButtonOKClick();
    }

    public SimpleMessageDialogFragment(){

    }

    /**
     * Not cancelable, so Back and taps outside the dialog do not close it; the user has to press
     * the button.
     */
    public static SimpleMessageDialogFragment newInstance(String message, OnClickListener listener) {
        SimpleMessageDialogFragment fragment = new SimpleMessageDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_MESSAGE, message);
        fragment.listener = listener;

        fragment.setCancelable(false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the two-argument factory, but with a custom label for the button.
     */
    public static SimpleMessageDialogFragment newInstance(String message, OnClickListener listener, String okBtnText) {
        SimpleMessageDialogFragment fragment = new SimpleMessageDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_MESSAGE, message);
        args.putString(ARGS_OK_BTN, okBtnText);
        fragment.listener = listener;

        fragment.setCancelable(false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores no listener and leaves cancelable at its default, so this dialog can be closed with
     * Back without pressing the button.
     */
    public static SimpleMessageDialogFragment newInstance(String message) {
        SimpleMessageDialogFragment fragment = new SimpleMessageDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString(ARGS_MESSAGE);
        String btn = getArguments().getString(ARGS_OK_BTN);
        // An empty label is treated like a missing one and falls back to the platform's OK string.
        if (btn == null || btn.isEmpty())
            btn = getString(android.R.string.ok);

        OnClickListener listener = this.listener;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        // The title always comes from the default title resource; none of the factories can change
        // it.
        builder.setTitle(R.string.dialog_simple_message_dialog_default_title);
        builder.setMessage(message);
        String finalBtn = btn;
        builder.setPositiveButton(finalBtn, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The message-only overload stores no listener, and a dialog the system restored
                // in a new process has none, so null is expected here.
                if (listener != null) {
                    listener.onButtonOKClick();
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    boolean mDismissed;
    boolean mShownByMe;
    @Override
    public void show(FragmentManager manager, String tag) {
        mDismissed = false;
        mShownByMe = true;
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }
}

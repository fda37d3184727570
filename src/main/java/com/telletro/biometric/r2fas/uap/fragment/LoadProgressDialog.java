package com.telletro.biometric.r2fas.uap.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telletro.biometric.r2fas.uap.R;

/**
 * Non-cancelable dialog that shows a progress indicator.
 */
public class LoadProgressDialog extends DialogFragment {
    /*** Content of the dialog. */
    private ProgressBar mProgressBar;
    /**
     * Side of the square dialog window in dp. At density 2.0 this is 160 px.
     */
    private static final int PROGRESS_CONTENT_SIZE_DP = 80;
    /**
     * Set by show(). cancel() does nothing while this is false.
     */
    private boolean startedShowing;

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_progress, null));
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        return alertDialog;
    }

    /**
     * Adds this dialog through a fragment transaction and marks it as showing.
     * @param manager The {@code FragmentManager}.
     * @param tag A unique tag.
     */
    private void showDialogAfterDelay(final FragmentManager manager, final String tag) {
        startedShowing = true;
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Cancel this dialog. If it has been shown, it will be dismissed.
     */
    public void cancel() {
        // Only try to hide the progress if it has started showing.
        if (startedShowing) {
            // If the progress bar is already there then hide it.
            if (mProgressBar != null) {
                // Both branches dismiss allowing state loss, so cancelling after the activity has
                // saved its state does not throw.
                cancelWhenShowing();
            } else {
                cancelWhenNotShowing();
            }
        }
    }

    private void cancelWhenNotShowing() {
        // Dismiss the dialog before its view is ready.
        dismissAllowingStateLoss();
    }

    private void cancelWhenShowing() {
        // Dismiss the dialog.
        dismissAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();

        // This needs to be set onStart as layout of the ProgressBar needs to be inflated first.
        mProgressBar = getDialog().findViewById(R.id.progress);
        // Set the size of the progress indicator to reflect the given dp size.
        if (getDialog().getWindow() != null) {
            // Converted from dp as 80 × density, truncated to an int.
            final int sizeInPx = (int) (PROGRESS_CONTENT_SIZE_DP * getResources().getDisplayMetrics().density);
            getDialog().getWindow().setLayout(sizeInPx, sizeInPx);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Cleared here and set again in showDialogAfterDelay, so it is true after every show()
        // call.
        startedShowing = false;
        showDialogAfterDelay(manager, tag);
    }
}

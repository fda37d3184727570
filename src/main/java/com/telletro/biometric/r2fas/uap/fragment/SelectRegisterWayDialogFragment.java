/*
 * Single-choice dialog that asks how to register and reports the pick to the host activity. The
 * selected row index maps straight to a RegisterChoice. The host hears of it only when it
 * implements SelectRegisterWayDialogListener.
 */
package com.telletro.biometric.r2fas.uap.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.telletro.biometric.r2fas.uap.R;

public class SelectRegisterWayDialogFragment extends DialogFragment {
    public enum RegisterChoice {
        USERNAME_PASSWORD,
        QR_CODE
    }

    public interface SelectRegisterWayDialogListener {
        void onSelectRegisterWayPositive(RegisterChoice choice);

        void onSelectRegisterWayNegative();
    }

    public static final String TAG = "selectRegisterWayDialog";
    private SelectRegisterWayDialogListener listener;
    private RegisterChoice choice;

    public static SelectRegisterWayDialogFragment newInstance() {
        return new SelectRegisterWayDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that do not implement the listener get no callbacks; the buttons then just close
        // the dialog.
        if(context instanceof SelectRegisterWayDialogListener) {
            listener = (SelectRegisterWayDialogListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Matches the row checked by default below, so pressing OK without touching the list
        // yields USERNAME_PASSWORD.
        choice = RegisterChoice.USERNAME_PASSWORD;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set title
        builder.setTitle(R.string.dialog_select_register_way_title);

        // Set options
        String[] options = getResources().getStringArray(R.array.options_text_register_methods);
        builder.setSingleChoiceItems(options, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The string array must list its options in the same order as RegisterChoice;
                // index 1, for example, gives QR_CODE.
                choice = RegisterChoice.values()[which];
            }
        });

        // Set positive and negative buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null) {
                    listener.onSelectRegisterWayPositive(choice);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null) {
                    listener.onSelectRegisterWayNegative();
                }
            }
        });

        return builder.create();
    }
}

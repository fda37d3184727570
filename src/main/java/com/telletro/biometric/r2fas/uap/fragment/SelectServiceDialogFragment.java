/*
 * Single-choice dialog for picking a service. The chosen row index selects a key from
 * ServiceKeyUtil, and that key goes to the host activity on OK. Callbacks reach the host only if
 * it implements SelectServiceDialogListener.
 */
package com.telletro.biometric.r2fas.uap.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.telletro.biometric.r2fas.uap.R;
import com.telletro.biometric.r2fas.uap.util.ServiceKeyUtil;

public class SelectServiceDialogFragment extends DialogFragment {
    public interface SelectServiceDialogListener {
        void onSelectServicePositive(String serviceKey);

        void onSelectServiceNegative();
    }

    public static final String TAG = "selectServiceDialog";
    private SelectServiceDialogListener listener;
    private String serviceKey;

    public static SelectServiceDialogFragment newInstance() {
        return new SelectServiceDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof SelectServiceDialogListener) {
            listener = (SelectServiceDialogListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Defaults to the first key, matching the row checked by default, so OK with no tap
        // returns that key.
        serviceKey = ServiceKeyUtil.getServiceKeys()[0];

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set title
        builder.setTitle(R.string.dialog_select_service_title);

        // Set options
        String[] options = getResources().getStringArray(R.array.options_text_services);
        builder.setSingleChoiceItems(options, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The options array and the service key array share one index, so their order and
                // length must match; the third row yields the third key.
                serviceKey = ServiceKeyUtil.getServiceKeys()[which];
            }
        });

        // Set positive and negative buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Null when the host does not implement the listener; the click then only closes
                // the dialog.
                if(listener != null) {
                    listener.onSelectServicePositive(serviceKey);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null) {
                    listener.onSelectServiceNegative();
                }
            }
        });

        return builder.create();
    }
}

/*
 * Single-choice dialog that lets the user pick one of several login accounts and returns its
 * operation id and shown name to the host. newInstance flattens the account list into two parallel
 * arrays stored in the fragment arguments, so they survive recreation of the fragment.
 * onCreateDialog reads them back and uses a placeholder entry when they are missing or empty. It
 * then tracks the tapped row until OK is pressed.
 */
package com.telletro.biometric.r2fas.uap.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.telletro.biometric.r2fas.uap.R;
import com.telletro.biometric.r2fas.uap.authservice.StartLoginDataReceive;

import java.util.List;

public class SelectServiceUserDialogFragment extends DialogFragment {
    private static final String ARGS_OPERATION_IDS = "args.userIds";
    private static final String ARGS_USER_DISPLAY_NAMES = "args.userDisplayNames";

    public interface SelectServiceUserDialogListener {
        void onSelectServiceUserPositive(long operationId, String userDisplayName);

        void onSelectServiceUserNegative();
    }

    public static final String TAG = "selectServiceUserDialog";
    private SelectServiceUserDialogListener listener;
    private long[] operationIds;
    private String[] userDisplayNames;
    private long selectedOperationId;
    private String selectedUserDisplayName;

    /**
     * Position i in both arrays describes the same account, and the subscriber application user id
     * is what is shown as its name. For two accounts with operation ids 11 and 42, the arrays
     * become [11, 42] and the matching user ids in the same order.
     */
    public static SelectServiceUserDialogFragment newInstance(List<StartLoginDataReceive.LoginAccountInfo> userInfos) {
        long[] userIds = new long[userInfos.size()];
        String[] userDisplayNames = new String[userInfos.size()];
        for(int i = 0; i < userInfos.size(); i++) {
            userIds[i] = userInfos.get(i).getOperationId();
            userDisplayNames[i] = userInfos.get(i).getSubscriberApplicationUserId();
        }
        SelectServiceUserDialogFragment fragment =  new SelectServiceUserDialogFragment();
        Bundle args = new Bundle();
        args.putLongArray(ARGS_OPERATION_IDS, userIds);
        args.putStringArray(ARGS_USER_DISPLAY_NAMES, userDisplayNames);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof SelectServiceUserDialogListener) {
            listener = (SelectServiceUserDialogListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Extract user ids and user display names
        operationIds = getArguments().getLongArray(ARGS_OPERATION_IDS);
        // An empty list yields a single row with operation id 0, so the list always has an item to
        // check and index 0 below is valid.
        if(operationIds == null || operationIds.length == 0) {
            operationIds = new long[] { 0 };
        }
        userDisplayNames = getArguments().getStringArray(ARGS_USER_DISPLAY_NAMES);
        if(userDisplayNames == null || userDisplayNames.length == 0) {
            // The names get the same fallback: one placeholder label taken from resources.
            userDisplayNames = new String[] { getString(R.string.text_not_available_short) };
        }
        // Preset to the first row, which is checked by default, so OK without a tap returns that
        // account.
        selectedOperationId = operationIds[0];
        selectedUserDisplayName = userDisplayNames[0];

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set title
        builder.setTitle(R.string.dialog_select_service_user_title);

        // Set options
        builder.setSingleChoiceItems(userDisplayNames, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both values are read at the same index; with ids [11, 42], tapping the second
                // row selects 42 and its name.
                selectedOperationId = operationIds[which];
                selectedUserDisplayName = userDisplayNames[which];
            }
        });

        // Set positive and negative buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a listener on the host, the click only closes the dialog.
                if(listener != null) {
                    listener.onSelectServiceUserPositive(selectedOperationId, selectedUserDisplayName);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null) {
                    listener.onSelectServiceUserNegative();
                }
            }
        });

        return builder.create();
    }
}

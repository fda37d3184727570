package com.qualevik.fido.client.sdk.ui;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;

import com.qualevik.fido.client.sdk.core.IChooseAccount;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.internal.SdkContext;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fidosdklib.R;

/**
 * Launches ChooseAccountActivity and reports the choice through the callback once the host
 * activity passes its result to processActivityResult.
 */
public class UserAccountChooser extends AbstractFidoSdkUI implements IChooseAccount {

    IChooseAccountCallback callback;
    AccountInfo chosenAccount;
    private Gson gson = new Gson();


//*****************************************************************************************************
// Constructor
//*****************************************************************************************************

    public UserAccountChooser(Activity activity, int requestCode) {
        super(activity, requestCode);
    }


//*****************************************************************************************************
// Public Methods
//*****************************************************************************************************

    @Override
    public void chooseAccount(final AccountInfo[] userAccountInfos, IChooseAccountCallback callback) {
        // Check the sdk is initialised
        if (!isInitialised()) {
            // Returns without launching anything, and the callback is never invoked.
            return;
        }
        // Cleared before launching so getUserName returns null until this choice completes.
        chosenAccount = null;
        Intent chooseAccount = new Intent(getActivity(), ChooseAccountActivity.class);
        // Pass the user info list to the choose account activity
        chooseAccount.putExtra("userAccountInfos", gson.toJson(userAccountInfos));
        // Start the choose account activity
        getActivity().startActivityForResult(chooseAccount, getRequestCode());
        // Keep a reference to the callback
        this.callback = callback;
    }

    /**
     * Null until a RESULT_OK result carrying an account has been processed.
     */
    public String getUserName() {
        if (chosenAccount != null) {
            return chosenAccount.getUserName();
        } else {
            return null;
        }
    }


//*****************************************************************************************************
// Activity Result Processing
//*****************************************************************************************************

    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        // A null callback means no choice is pending, so results are ignored. It is set only after
        // the activity is started.
        if (callback == null) {
            // As the callback is not set, this class is not trying to choose an account
            return;
        }
        // Check the request code is sensible
        if (requestCode == getRequestCode()) {
            // Process the result
            switch (resultCode) {
                case Activity.RESULT_OK: // Process a normal result
                    // Get the chosen account
                    String chosenAccount = data.getStringExtra("chosenUserAccount");
                    // A RESULT_OK without the "chosenUserAccount" extra is still reported as
                    // completion, with a null account.
                    if (chosenAccount == null) {
                        callback.onChooseAccountComplete(null);
                    }
                    else {
                        // Set the chosen user account member variable
                        this.chosenAccount = gson.fromJson(chosenAccount, AccountInfo.class);
                        callback.onChooseAccountComplete(this.chosenAccount);
                    }
                    break;
                case Activity.RESULT_CANCELED: // Process a cancelled result
                    if (callback != null) {
                        callback.onChooseAccountFailed(SdkContext.getInstance().getContext().getString(R.string.ui_activity_unexpected_cancel));
                    }
                    break;
            }
            // Cleared after any result for this request code, so a repeated result is not
            // delivered again. Result codes other than OK and CANCELED end the choice without
            // notifying the callback.
            callback = null;
        }
    }

}

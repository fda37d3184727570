/*
 * Validates the add-account form through the fragment, builds a MultipleAccountDataSend request
 * from the form fields, the stored user data and the locale, and sends it on a background
 * AsyncTask. Back on the main thread, the response is mapped to one of three outcomes: navigation
 * to OTP confirmation, a message dialog, or a return to the main screen through the navigator. The
 * presenter holds the fragment directly and also reaches it as the navigator, since the fragment
 * registers itself in onCreate. submitAddAccount reads the fragment's binding, so it must only run
 * once the fragment's view exists.
 */
package com.telletro.biometric.r2fas.uap.account;

import android.content.Context;
import android.os.AsyncTask;

import com.telletro.biometric.r2fas.uap.R;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceClient;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceException;
import com.telletro.biometric.r2fas.uap.authservice.ContactList;
import com.telletro.biometric.r2fas.uap.authservice.MultipleAccountDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.MultipleAccountDataSend;
import com.telletro.biometric.r2fas.uap.base.BaseViewModel;
import com.telletro.biometric.r2fas.uap.logging.AppConfig;
import com.telletro.biometric.r2fas.uap.logging.Result;
import com.telletro.biometric.r2fas.uap.util.CommonUtil;
import com.telletro.biometric.r2fas.uap.util.SharedPreferencesHelper;

import java.io.IOException;
import java.util.ArrayList;

public class AddAccountPresenter  extends BaseViewModel<AddAccountNavigator> {
    /**
     * Application context, used for stored user data, the locale code and error strings.
     */
    public Context context;
    public  AddAccountFragment fragment;


    public AddAccountPresenter(Context context, AddAccountFragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    public void onBackClicked() {
        getNavigator().goBack();
    }

    /**
     * Entry point for the submit action; nothing is sent unless isInputValid passes, and a failed
     * check shows the generic message at the bottom.
     */
    public  void submitAddAccount() {

        if (fragment.isInputValid()) {
            // Turned off again as the first step of onPostExecute, so the spinner clears on every
            // result that reaches the main thread.
            fragment.showLoading(true);

            MultipleAccountDataSend request = new MultipleAccountDataSend();
            // The FIDO id comes from previously stored user data, not from the form.
            request.setFidoId(SharedPreferencesHelper.getUserData(context).getFidoId());
            // The getters re-read the inputs here; the account number is upper-cased and trimmed,
            // while the partial document id is sent as typed.
            request.setAccountNo(fragment.getAccountNo());
            request.setPartialDocId(fragment.getUserHkid());

            // Birth date or name is sent according to the same regByBirth flag the form uses, so it
            // matches what the user was shown.
            if (AppConfig.getInstance().regByBirth) {
                request.setBirth(fragment.birthday);
            } else {
                request.setName(fragment.getUsername());
            }

            request.setLang(CommonUtil.getCurrentLocaleCode(context));

            // doInBackground runs the network call off the main thread, and onPostExecute handles
            // the result on the main thread.
            new AsyncTask<Void, Void, Result<MultipleAccountDataReceive>>() {

                // Set in doInBackground and read in onPostExecute; AsyncTask makes the background
                // write visible to the main thread.
                private Exception error;

                @Override
                protected Result<MultipleAccountDataReceive> doInBackground(Void... voids) {
                    MultipleAccountDataReceive addAccountData;
                    try {
                        addAccountData = AuthServiceClient.addAccount(request, context);
                        return new Result<MultipleAccountDataReceive>(addAccountData);
                    } catch (AuthServiceException |
                            IOException e) {
                        // Only these two exception types are turned into an error result; any
                        // other exception thrown by addAccount is not caught here.
                        error = e;
                        return new Result<MultipleAccountDataReceive>(e);
                    }

                }

                @Override
                protected void onPostExecute(Result<MultipleAccountDataReceive> result) {


                    fragment.showLoading(false);

                    //Check if we have any FAIL Message
                    if (error != null) {
                        // A transport or service exception sends the user back to MainActivity
                        // with an empty message through showError.
                        getNavigator().showError(error);
                        return;
                    } else if (result != null && result.getValue() != null) {
                        // A server-side error flag shows the server's own message and skips the
                        // result-code mapping entirely.
                        if (result.getValue().isError()) {
                            fragment.showMessageDialog(result.getValue().getErrorMessage());
                            return;
                        }
                        // Stored before the switch so navigateToConfirmation, reached for codes 0
                        // and 1, can attach the contact list.
                        if (result.getValue().getContactList() != null) {
                            fragment.contactList = (ArrayList<ContactList>) result.getValue().getContactList();
                        }
                        String errorMsg;
                        // Codes 0 and 1 continue to OTP confirmation, and -1 to -7 each show a
                        // specific dialog, e.g. -5 shows error_msg_mappingexist. Any other code
                        // goes through showError and returns to the main screen.
                        switch (result.getValue().getResult()) {
                            case 0:
                            case 1:
                                getNavigator().navigateToConfirmation();
                                break;
                            case -1:
                                errorMsg = context.getString(R.string.error_msg_accountnotfound);
                                fragment.showMessageDialog(errorMsg);
                                break;
                            // Case order has no effect because each branch ends in break, so
                            // default still only catches unlisted codes.
                            default:
                                getNavigator().showError(error);
                                break;
                            case -3:
                                errorMsg = context.getString(R.string.error_msg_serviceprovider);
                                fragment.showMessageDialog(errorMsg);
                                break;
                            case -2:
                                errorMsg = context.getString(R.string.error_msg_phoneno);
                                fragment.showMessageDialog(errorMsg);
                                break;
                            case -4:
                                errorMsg = context.getString(R.string.error_msg_devicenotfound);
                                fragment.showMessageDialog(errorMsg);
                                break;
                            case -5:
                                errorMsg = context.getString(R.string.error_msg_mappingexist);
                                fragment.showMessageDialog(errorMsg);
                                break;
                            case -6:
                                errorMsg = context.getString(R.string.error_msg_maxmappingreach);
                                fragment.showMessageDialog(errorMsg);
                                break;
                            case -7:
                                errorMsg = context.getString(R.string.error_msg_maxdevicereach);
                                fragment.showMessageDialog(errorMsg);
                                break;
                        }
                    } else {
                        // Reached when there is no result or no value, which shows the
                        // empty-response message with an empty argument.
                        fragment.showMessageDialog(context.getString(R.string.error_msg_text_receive_data_null, ""));
                    }
                }


            }.execute();
        } else {
                fragment.showMessageDialog(context.getString(R.string.error_msg_text_no_username_or_password));
            }
        }
}

/*
 * Backs the account-deregistration screen: it loads the stored user's login accounts from the auth
 * service and removes a chosen one. Removal is a chain of steps. First the server sends a
 * deregistration request, then a combined FIDO authentication confirms it with PIN or fingerprint
 * according to the stored use_passcode flag, and then the filled response goes back with the login
 * and account number. The numeric result decides the last step. Every step reports to the fragment
 * through showLoading, showMessageDialog, showAccounts and goBack, and every server call runs in
 * an AsyncTask. When the server answers 1, doFidoDereg also removes this device's FIDO
 * registration and clears all locally stored user data.
 */
package com.telletro.biometric.r2fas.uap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.telletro.biometric.r2fas.uap.account.MultiAccountDeregistrationFragment;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceClient;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceException;
import com.telletro.biometric.r2fas.uap.authservice.DeregistrationDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.DeregistrationRequestResponse;
import com.telletro.biometric.r2fas.uap.authservice.DeregistrationResponse;
import com.telletro.biometric.r2fas.uap.authservice.FidoID;
import com.telletro.biometric.r2fas.uap.authservice.LoginAccounts;
import com.telletro.biometric.r2fas.uap.authservice.MultipleAccountDataSend;
import com.telletro.biometric.r2fas.uap.authservice.MultipleListAccountDataReceive;
import com.telletro.biometric.r2fas.uap.base.BaseViewModel;
import com.telletro.biometric.r2fas.uap.logging.AppLog;
import com.telletro.biometric.r2fas.uap.util.SharedPreferencesHelper;

import java.io.IOException;

/**
 * MultiAccountDeregistrationFragment のビジネスロジックを扱うクラス
 */
public class MultiAccountViewModel extends BaseViewModel<MultiAccountViewModel> {
    private static final String TAG = "MultiAccountViewModel";
    public Context mContext;
    public MultiAccountDeregistrationFragment mFragment;

    /**
     * The context and fragment are kept for the view model's lifetime; every method reports back
     * to this fragment.
     */
    public MultiAccountViewModel(Context context, MultiAccountDeregistrationFragment fragment) {
        mContext = context;
        mFragment = fragment;
    }

    // アカウントのFIDOデータを削除
    private void doFidoDereg(final DeregistrationDataReceive receive) {
        FidoOperation.doDeregistration(receive.getFidoDeregistrationRequests(), new FidoOperationCallback<Void>() {
            @Override
            public void operationException(FidoOperationException e) {
            }

            @Override
            public void operationDone(Void aVoid) {
                // Clears every stored user and resets use_passcode to false before the fragment
                // goes back.
                SharedPreferencesHelper.removeAllUserData(mContext);
                SharedPreferencesHelper.saveBoolean("use_passcode", false, mContext);
                mFragment.goBack();
            }
        }, mContext);
    }

    //アカウント一覧を取得
    public void getListAccountData() {
        // With no stored user, it returns before showing the loading state or calling the server.
        if (!SharedPreferencesHelper.hasUserData(mContext)) {
            return;
        }

        mFragment.showLoading(true);

        final MultipleAccountDataSend dataSend = new MultipleAccountDataSend();
        // The request carries only the stored user's FIDO id.
        dataSend.setFidoId(SharedPreferencesHelper.getUserData(mContext).getFidoId());

        new AsyncTask<Void, Void, MultipleListAccountDataReceive>() {
            private Exception e;

            @Override
            protected MultipleListAccountDataReceive doInBackground(Void... voids) {
                try {
                    return AuthServiceClient.getAccounts(dataSend, mContext);
                } catch (AuthServiceException | IOException e) {
                    this.e = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(MultipleListAccountDataReceive receive) {
                // Loading is hidden before the checks, so every outcome, including an error, ends
                // it.
                mFragment.showLoading(false);

                // An exception or a null reply ends here without a message to the user.
                if (e != null) {
                    return;
                }
                if (receive == null) {
                    return;
                }

                // Result 0 shows the returned accounts; any other value is only logged.
                if (receive.getResult() == 0) {
                    mFragment.showAccounts(receive);
                } else {
                    AppLog.error(TAG, "result" + receive.getResult());
                }
            }
        }.execute();
    }

    //アカウントを削除
    @SuppressLint("StaticFieldLeak")
    public void removeAccount(final LoginAccounts loginAccount) {
        mFragment.showLoading(true);

        if (SharedPreferencesHelper.hasUserData(mContext)) {
            // The FIDO id is read once for the later steps and once more to build the FidoID
            // request.
            final String fidoId = SharedPreferencesHelper.getUserData(mContext).getFidoId();
            final FidoID dataSend = new FidoID(SharedPreferencesHelper.getUserData(mContext).getFidoId());

            new AsyncTask<Void, Void, DeregistrationRequestResponse>() {
                private Exception e;

                @Override
                protected DeregistrationRequestResponse doInBackground(Void... voids) {
                    try {
                        return AuthServiceClient.delaccountRequest(dataSend);
                    } catch (AuthServiceException | IOException e) {
                        this.e = e;
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(DeregistrationRequestResponse deregistrationRequestResponse) {

                    // Each early exit hides the loading state itself, because no later step runs
                    // to do it.
                    if (e != null) {
                        mFragment.showLoading(false);
                        mFragment.showMessageDialog(e.getLocalizedMessage());
                        return;
                    }
                    if (deregistrationRequestResponse == null) {
                        mFragment.showLoading(false);
                        // An empty string fills the message's placeholder.
                        mFragment.showMessageDialog(mContext.getString(R.string.error_msg_text_receive_data_null, ""));
                        return;
                    }
                    Boolean usePasscode = SharedPreferencesHelper.loadBoolean("use_passcode", false, mContext);

                    // use_passcode true gives PIN; false or unset gives FINGERPRINT. The choice is
                    // passed to the combined authentication with true and a fresh
                    // DeregistrationResponse.
                    String confirmation = usePasscode ? "PIN" : "FINGERPRINT";

                    FidoOperation.doFidoCombinedAuthentication(deregistrationRequestResponse, fidoId, new FidoOperationCallback<DeregistrationResponse>() {
                        @Override
                        public void operationException(FidoOperationException e) {
                            // A FIDO failure only hides the loading state; the account list is not
                            // reloaded.
                            mFragment.showLoading(false);
                        }

                        @Override
                        public void operationDone(final DeregistrationResponse deregistrationResponse) {

                            new AsyncTask<Void, Void, DeregistrationDataReceive>() {
                                private Exception e;

                                @Override
                                protected DeregistrationDataReceive doInBackground(Void... voids) {
                                    try {
                                        // Login and account number are set just before the send,
                                        // so the server gets the FIDO id together with the account
                                        // to drop.
                                        deregistrationResponse.setLogin(fidoId);
                                        deregistrationResponse.setAccountNo(loginAccount.getAccountNo());
                                        return AuthServiceClient.delaccountResponse(deregistrationResponse);
                                    } catch (AuthServiceException | IOException e) {
                                        AppLog.info("TAG", "Error");
                                        this.e = e;
                                        return null;
                                    }
                                }

                                @Override
                                protected void onPostExecute(DeregistrationDataReceive deregistrationDataReceive) {
                                    mFragment.showLoading(false);

                                    // Logs the returned fido_id, or null when there was no reply.
                                    AppLog.info("TAG", "received" + (deregistrationDataReceive != null ? deregistrationDataReceive.getFido_id() : null));
                                    // The list is reloaded before any check, so it refreshes even
                                    // after an error.
                                    getListAccountData();

                                    if (e != null) {
                                        AppLog.info("TAG", "Error");
                                        return;
                                    }

                                    // A missing or empty fido_id counts as failure before the
                                    // result is read, and use_passcode is reset to false.
                                    if (deregistrationDataReceive == null || deregistrationDataReceive.getFido_id() == null || deregistrationDataReceive.getFido_id().isEmpty()) {
                                        AppLog.info("TAG", "Error, id is null ");
                                        SharedPreferencesHelper.saveBoolean("use_passcode", false, mContext);
                                        return;
                                    }

                                    // Example: a result of -2 shows the device-not-found message
                                    // while the reload requested above is still running.
                                    int result = deregistrationDataReceive.getResult();

                                    // Results -3, -2 and -1 show the mapping, device and account
                                    // not-found messages. Result 0 keeps the reload above. Result 1 also
                                    // deregisters this device, which clears all local user data.
                                    // Any other value is ignored.
                                    switch (result) {
                                        case -3:
                                            String mappingnotfound = mContext.getString(R.string.error_msg_mappingnotfound);
                                            mFragment.showMessageDialog(mappingnotfound);
                                            break;
                                        case -2:
                                            String deviceNotFound = mContext.getString(R.string.error_msg_devicenotfound);
                                            mFragment.showMessageDialog(deviceNotFound);
                                            break;
                                        case -1:
                                            String accountNotFound = mContext.getString(R.string.error_msg_accountnotfound);
                                            mFragment.showMessageDialog(accountNotFound);
                                            break;
                                        case 0:
                                            break;
                                        case 1:
                                            //この端末を削除
                                            doFidoDereg(deregistrationDataReceive);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }.execute();
                        }
                    }, confirmation, true, new DeregistrationResponse());
                }
            }.execute();
        }
    }
}

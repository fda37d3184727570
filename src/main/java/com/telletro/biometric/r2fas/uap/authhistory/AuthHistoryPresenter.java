/*
 * Loads the user's operation history for AuthHistoryFragment through chains of AsyncTasks. Each
 * task makes its service call in doInBackground and updates the fragment in onPostExecute on the
 * main thread. refresh runs authenticateAndLoad: fetch a request, run FIDO combined authentication
 * on it, then send the signed response to get the operations. fetchJwt, used by pull-to-refresh,
 * gets a token and passes it to loadOperationsByJwt, which calls fetchJwt again on result -3.
 * Every path uses the FIDO id stored via SharedPreferencesHelper and drives the fragment's
 * swipeRefresh and dialogs directly.
 */
package com.telletro.biometric.r2fas.uap.authhistory;

import android.content.Context;
import android.os.AsyncTask;

import com.telletro.biometric.r2fas.uap.FidoOperation;
import com.telletro.biometric.r2fas.uap.FidoOperationCallback;
import com.telletro.biometric.r2fas.uap.FidoOperationException;
import com.telletro.biometric.r2fas.uap.R;
import com.telletro.biometric.r2fas.uap.account.AddAccountNavigator;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceClient;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceException;
import com.telletro.biometric.r2fas.uap.authservice.DeregistrationRequestResponse;
import com.telletro.biometric.r2fas.uap.authservice.DeregistrationResponse;
import com.telletro.biometric.r2fas.uap.authservice.FidoID;
import com.telletro.biometric.r2fas.uap.authservice.GetOperationDatasend;
import com.telletro.biometric.r2fas.uap.authservice.Jwt;
import com.telletro.biometric.r2fas.uap.authservice.OperationResponseDataReceive;
import com.telletro.biometric.r2fas.uap.base.BaseViewModel;
import com.telletro.biometric.r2fas.uap.fragment.SimpleMessageDialogFragment;
import com.telletro.biometric.r2fas.uap.logging.AppLog;
import com.telletro.biometric.r2fas.uap.logging.Result;
import com.telletro.biometric.r2fas.uap.util.SharedPreferencesHelper;

import java.io.IOException;
import java.util.Arrays;

public class AuthHistoryPresenter extends BaseViewModel<AddAccountNavigator> {

    /**
     * Application context from the fragment, used for preference reads and string resources.
     */
    public Context context;

    /**
     * Every result callback dereferences this fragment's swipeRefresh or getActivity(), so its
     * view must still exist when results arrive.
     */
    public AuthHistoryFragment fragment;

    public AuthHistoryPresenter(Context context, AuthHistoryFragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    /**
     * Returns without touching the spinner when no user data is stored. Otherwise it fetches a
     * token for the stored FIDO id in the background and then loads operations by that token. A
     * service error or an exception stops the spinner and shows a dialog, and a missing token or
     * an empty result just stops the spinner.
     */
    public void fetchJwt() {
        if (!SharedPreferencesHelper.hasUserData(context)) {
            return;
        }
        FidoID fidoID = new FidoID();
        // Same stored FIDO id as authenticateAndLoad uses, set through the setter instead of the
        // constructor.
        fidoID.setFido_id(SharedPreferencesHelper.getUserData(context).getFidoId());

        new AsyncTask<Void, Void, Result<Jwt>>() {

            private Exception exception;

            @Override
            protected Result<Jwt> doInBackground(Void... params) {
                try {
                    Jwt jwt = AuthServiceClient.getToken(fidoID);

                    return new Result<Jwt>(jwt);
                } catch (AuthServiceException | IOException e) {
                    // AsyncTask makes fields written in doInBackground visible in onPostExecute,
                    // so this flag carries the failure across threads.
                    exception = e;
                    return new Result<Jwt>(e);
                }
            }

            @Override
            protected void onPostExecute(Result<Jwt> jwtResult) {
                // Checked first, so a caught failure never reaches the value checks below.
                if (exception != null) {
                    fragment.swipeRefresh.setRefreshing(false);
                    fragment.showMessageDialog(exception.getLocalizedMessage());
                    return;
                }

                if (jwtResult != null && jwtResult.getValue() != null) {
                    // A service-reported error, as opposed to the transport failure handled above.
                    if (jwtResult.getValue().isError()) {
                        fragment.swipeRefresh.setRefreshing(false);
                        SimpleMessageDialogFragment dialog =
                                SimpleMessageDialogFragment.newInstance(jwtResult.getValue().getErrorMessage());
                        dialog.show(fragment.getActivity().getFragmentManager(), "simpleMessageDialog");
                    } else {
                        if (jwtResult.getValue().getJwt() != null) {
                            // The spinner stays on here. loadOperationsByJwt's onPostExecute
                            // switches it off.
                            loadOperationsByJwt(jwtResult.getValue().getJwt());
                        } else {
                            fragment.swipeRefresh.setRefreshing(false);
                        }
                    }
                } else {
                    fragment.swipeRefresh.setRefreshing(false);
                }

            }

        }.execute();
    }

    /**
     * Makes three calls in sequence: it fetches a request for the stored FIDO id, runs
     * FidoOperation.doFidoCombinedAuthentication on it, then sends the resulting response to get
     * the operations. Each step starts only from the previous step's success callback, and it
     * returns at once when no user data is stored.
     */
    public void authenticateAndLoad() {
        if (!SharedPreferencesHelper.hasUserData(context)) {
            return;
        }
        // The login name is the FIDO id itself. The third step stamps it onto the authentication
        // response.
        final String username = SharedPreferencesHelper.getUserData(context).getFidoId();
        FidoID fidoID = new FidoID(SharedPreferencesHelper.getUserData(context).getFidoId());

        new AsyncTask<Void, Void, Result<DeregistrationRequestResponse>>() {

            private Exception exception;

            @Override
            protected Result<DeregistrationRequestResponse> doInBackground(Void... params) {
                try {
                    DeregistrationRequestResponse response =
                            AuthServiceClient.getOperationRequest(fidoID);

                    return new Result<DeregistrationRequestResponse>(response);
                } catch (AuthServiceException | IOException e) {
                    exception = e;
                    return new Result<DeregistrationRequestResponse>(e);
                }
            }

            @Override
            protected void onPostExecute(Result<DeregistrationRequestResponse> result) {
                // Every failure stops the spinner the first load started.
                if (exception != null) {
                    fragment.swipeRefresh.setRefreshing(false);
                    fragment.showMessageDialog(exception.getLocalizedMessage());
                    return;
                }

                // A null Result or a null value takes the else branch, which shows the
                // receive-data message with the literal text "null".
                if (result != null && result.getValue() != null) {
                    if (result.getValue().isError()) {
                        fragment.swipeRefresh.setRefreshing(false);
                        SimpleMessageDialogFragment dialog =
                                SimpleMessageDialogFragment.newInstance(result.getValue().getErrorMessage());
                        dialog.show(fragment.getActivity().getFragmentManager(), "simpleMessageDialog");
                    } else {
                        // Chooses the authenticator from the stored flag. With use_passcode unset
                        // the default FALSE applies, so authType is "FINGERPRINT". With it set to
                        // true, authType is "PIN".
                        final String authType = SharedPreferencesHelper.loadBoolean("use_passcode", Boolean.FALSE, context).booleanValue() ? "PIN" : "FINGERPRINT";

                        // The spinner stays on through the authentication. One of the two
                        // callbacks below ends it.
                        FidoOperation.doFidoCombinedAuthentication(result.getValue(), username, new FidoOperationCallback<DeregistrationResponse>() {
                            @Override
                            public void operationDone(DeregistrationResponse deregistrationResponse) {
                                // The third step is started from operationDone. Its own exception
                                // field shadows the outer task's field, so each step reports only
                                // its own failure.
                                new AsyncTask<Void, Void, Result<OperationResponseDataReceive>>() {

                                    private Exception exception;

                                    @Override
                                    protected Result<OperationResponseDataReceive> doInBackground(Void... params) {
                                        try {
                                            // Sets the login on the FIDO response inside the
                                            // background task, just before sending it.
                                            deregistrationResponse.setLogin(username);
                                            OperationResponseDataReceive response =
                                                    AuthServiceClient.getOperationResponse(deregistrationResponse);

                                            return new Result<OperationResponseDataReceive>(response);
                                        } catch (AuthServiceException | IOException e) {
                                            // Only a fixed message is logged. The exception itself
                                            // goes to the exception field.
                                            AppLog.info("TAG", "Error");
                                            exception = e;
                                            return new Result<OperationResponseDataReceive>(e);
                                        }
                                    }

                                    @Override
                                    protected void onPostExecute(Result<OperationResponseDataReceive> operationResponseResult) {
                                        // The spinner is cleared before any check, so every
                                        // outcome ends it. Unlike the earlier steps, a transport
                                        // failure here shows no dialog.
                                        fragment.swipeRefresh.setRefreshing(false);
                                        if (exception != null) {
                                            return;
                                        }

                                        if (operationResponseResult != null && operationResponseResult.getValue() != null) {
                                            if (operationResponseResult.getValue().isError()) {
                                                SimpleMessageDialogFragment dialog =
                                                        SimpleMessageDialogFragment.newInstance(operationResponseResult.getValue().getErrorMessage());
                                                dialog.show(fragment.getActivity().getFragmentManager(), "simpleMessageDialog");
                                            } else {
                                                // Result 0 shows the list and -1 shows the
                                                // no-such-user dialog. Any other code, or 0 with a
                                                // null operations array, leaves the screen unchanged
                                                // apart from the stopped spinner.
                                                switch (operationResponseResult.getValue().getResult()) {
                                                    case 0:
                                                        if (operationResponseResult.getValue().getOperations() != null) {
                                                            fragment.showOperations(Arrays.asList(operationResponseResult.getValue().getOperations()));

                                                        }
                                                        break;
                                                    case -1:
                                                        fragment.showMessageDialog(context.getString(R.string.error_msg_text_no_such_user));
                                                        break;
                                                }
                                            }
                                        }
                                    }

                                }.execute();

                            }

                            @Override
                            public void operationException(FidoOperationException e) {
                                // A failed FIDO step ends the chain here, so the third call is
                                // never made.
                                fragment.swipeRefresh.setRefreshing(false);
                                fragment.showMessageDialog(e.getErrorMessage());
                            }
                        }, authType, true, new DeregistrationResponse());

                    }
                } else {
                    fragment.swipeRefresh.setRefreshing(false);
                    fragment.showMessageDialog(context.getString(R.string.error_msg_text_receive_data_null, "null"));
                }
            }
        }.execute();
    }


    /**
     * Performs no hasUserData check of its own. Its only caller, fetchJwt, has already checked, so
     * stored user data is a precondition.
     */
    public void loadOperationsByJwt(String jwt) {
        final String username = SharedPreferencesHelper.getUserData(context).getFidoId();
        // Sends the token and the FIDO id together in one request body.
        final GetOperationDatasend getOperationDatasend = new GetOperationDatasend(jwt, username);
        new AsyncTask<Void, Void, Result<OperationResponseDataReceive>>() {

            private Exception exception;

            @Override
            protected Result<OperationResponseDataReceive> doInBackground(Void... params) {
                try {
                    OperationResponseDataReceive response =
                            AuthServiceClient.getOperationbyJWT(getOperationDatasend);
                    return new Result<OperationResponseDataReceive>(response);
                } catch (AuthServiceException | IOException e) {
                    exception = e;
                    return new Result<OperationResponseDataReceive>(e);
                }
            }

            @Override
            protected void onPostExecute(Result<OperationResponseDataReceive> operationResponseResult) {
                // Cleared before the checks so that every outcome, including a silent transport
                // failure, stops the spinner.
                fragment.swipeRefresh.setRefreshing(false);
                if (exception != null) {
                    return;
                }

                if (operationResponseResult != null && operationResponseResult.getValue() != null) {
                    if (operationResponseResult.getValue().isError()) {
                        SimpleMessageDialogFragment dialog =
                                SimpleMessageDialogFragment.newInstance(operationResponseResult.getValue().getErrorMessage());
                        dialog.show(fragment.getActivity().getFragmentManager(), "simpleMessageDialog");
                    } else {
                        // Result 0 shows the list and -1 shows a dialog. For -3, fetchJwt does not
                        // switch the spinner back on, and if its load again gets -3 it starts one
                        // more fetchJwt and load pair. Other codes change nothing.
                        switch (operationResponseResult.getValue().getResult()) {
                            case 0:
                                if (operationResponseResult.getValue().getOperations() != null) {
                                    fragment.showOperations(Arrays.asList(operationResponseResult.getValue().getOperations()));
                                }
                                break;
                            case -1:
                                fragment.showMessageDialog(context.getString(R.string.error_msg_text_no_such_user));
                                break;
                            case -3:
                                // token no longer accepted: fetch a new one and retry
                                fetchJwt();
                                break;
                        }
                    }
                }
            }
        }.execute();
    }



    /**
     * Called once from onViewCreated, after the fragment has turned the spinner on.
     */
    public void refresh() {
        SharedPreferencesHelper.loadInt("fingerprint_lock_counter", 0, context);
        if (SharedPreferencesHelper.loadBoolean("use_passcode", Boolean.FALSE, context)) {
            SharedPreferencesHelper.loadInt("pin_lock_counter", 0, context);
        }
        // The first load always takes the full FIDO authentication path. Later pulls use fetchJwt.
        authenticateAndLoad();
    }


}

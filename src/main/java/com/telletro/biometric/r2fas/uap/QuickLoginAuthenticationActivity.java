/*
 * Runs a quick-login approval after the user confirms it in a yes/no dialog: confirming
 * initializes the auth service client and the FIDO layer, whose completion reaches operationDone
 * on this activity. operationDone checks the stored user data, builds the set of service user ids,
 * and asks the server to start a quick login on a background task. With one returned id,
 * authenticate chains a FIDO authentication, a continueQuickLogin server call and a FIDO
 * post-authentication, then shows a success dialog. Every failure goes through finishActivity,
 * which shows an error dialog and returns a result carrying the message. When several ids come
 * back, the start response is kept in a field for a later user selection.
 */
package com.telletro.biometric.r2fas.uap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;

import androidx.appcompat.app.AppCompatActivity;

import com.telletro.biometric.r2fas.uap.authservice.AuthServiceClient;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceException;
import com.telletro.biometric.r2fas.uap.authservice.ContinueQuickLoginDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.ContinueQuickLoginDataSend;
import com.telletro.biometric.r2fas.uap.authservice.StartQuickLoginDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.StartQuickLoginDataSend;
import com.telletro.biometric.r2fas.uap.logging.AppLog;
import com.telletro.biometric.r2fas.uap.fragment.SelectServiceDialogFragment;
import com.telletro.biometric.r2fas.uap.fragment.SelectServiceUserDialogFragment;
import com.telletro.biometric.r2fas.uap.fragment.YesNoDialogFragment;
import com.telletro.biometric.r2fas.uap.util.CommonUtil;
import com.telletro.biometric.r2fas.uap.util.ServiceKeyUtil;
import com.telletro.biometric.r2fas.uap.util.SharedPreferencesHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acting as its own FidoOperationCallback lets FidoOperation.init report back through
 * operationDone and operationException; the listener interfaces receive the service and
 * service-user choices from the selection dialogs.
 */
public class QuickLoginAuthenticationActivity extends AppCompatActivity
        implements ActivityConstant
        , FidoOperationCallback<Void>
         , SelectServiceDialogFragment.SelectServiceDialogListener
         , SelectServiceUserDialogFragment.SelectServiceUserDialogListener
{

    /**
     * Set only when the start response lists more than one service user id, so that
     * onSelectServiceUserPositive can hand it to authenticate; it stays null until then.
     */
    private StartQuickLoginDataReceive startQuickLoginDataReceive;
    /**
     * Both lists stay null until the several-ids branch of the start response creates them, and
     * onSelectServicePositive reads one of them by service type.
     */
    private List<SharedPreferencesHelper.UserData> securitiesUserDataList;
    private List<SharedPreferencesHelper.UserData> futuresUserDataList;

    /**
     * The parameter has the same name as the field, so the response passed in is the one used
     * here. Each of the three steps only starts from the success callback of the step before, and
     * every failure callback ends in finishActivity.
     */
    private void authenticate(final long srvUserId, StartQuickLoginDataReceive startQuickLoginDataReceive) {
        FidoOperation.doFidoAuthenticationForQuickLogin(srvUserId, startQuickLoginDataReceive, new FidoOperationCallback<ContinueQuickLoginDataSend>() {
            @Override
            public void operationException(FidoOperationException e) {
                finishActivity(e.getLocalizedMessage(), e);
            }

            @Override
            public void operationDone(final ContinueQuickLoginDataSend continueQuickLoginDataSend) {
                // The device token loaded from shared preferences is attached to the payload
                // before it is sent to the server.
                continueQuickLoginDataSend.setDeviceToken1(SharedPreferencesHelper.loadFcmDeviceToken(QuickLoginAuthenticationActivity.this));

                // The server call runs in doInBackground off the main thread; onPostExecute runs
                // back on the UI thread, where dialogs can be shown.
                new AsyncTask<Void, Void, ContinueQuickLoginDataReceive>() {

                    // doInBackground cannot pass on a checked exception, so it stores it here and
                    // returns null. onPostExecute tests it before the null result, so a failed
                    // call is reported with its exception and not as empty data.
                    private Exception e;

                    @Override
                    protected ContinueQuickLoginDataReceive doInBackground(Void... params) {
                        try {
                            return AuthServiceClient.continueQuickLogin(continueQuickLoginDataSend);
                        } catch (AuthServiceException | IOException e) {
                            this.e = e;
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(final ContinueQuickLoginDataReceive continueQuickLoginDataReceive) {
                        if (e != null) {
                            finishActivity(e.getLocalizedMessage(), e);
                            return;
                        }
                        if (continueQuickLoginDataReceive == null) {
                            finishActivity(getString(R.string.error_msg_text_receive_data_null, "{NULL}"), null);
                            return;
                        }

                        FidoOperation.doFidoPostAuthenticationForQuickLogin(continueQuickLoginDataReceive, new FidoOperationCallback<Void>() {
                            @Override
                            public void operationException(FidoOperationException e) {
                                finishActivity(e.getLocalizedMessage(), e);
                            }

                            @Override
                            public void operationDone(Void unused) {
                                // A LOGIN_NONE result is reported as no pending login, even though
                                // the post-authentication step succeeded.
                                if ("LOGIN_NONE".equals(continueQuickLoginDataReceive.getResult())) {
                                    finishActivity(getString(R.string.error_msg_text_no_login_pending_for_auth), null);
                                    return;
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(QuickLoginAuthenticationActivity.this);
                                builder.setTitle(R.string.dialog_simple_message_dialog_default_title);
                                builder.setMessage(getString(R.string.msg_text_login_done));
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // RESULT_OK is set only here, when the user taps OK in the
                                        // success dialog.
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }
                                });
                                // Because the dialog is cancelable, dismissing it without tapping
                                // OK skips the listener, so no result is set and the activity is
                                // not finished.
                                builder.setCancelable(true);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });

                    }
                }.execute();
            }
        });
    }

    /**
     * Logs the message at once, but sets the result and finishes only when the user taps OK. Only
     * the exception's text reaches the dialog; without an exception the dialog shows a fixed
     * generic text, and the message goes only to the log and the result extra.
     */
    private void finishActivity(final String message, final Exception e) {
        AppLog.error("UserAuthAppLog", message);

        AlertDialog.Builder builder = new AlertDialog.Builder(QuickLoginAuthenticationActivity.this);
        builder.setTitle(R.string.dialog_simple_message_dialog_default_title);
        if (e != null) {
            builder.setMessage(getString(R.string.error_msg_text_generic_error_2, e.getLocalizedMessage()));
        } else {
            builder.setMessage(getString(R.string.error_msg_text_generic_error));
        }
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OUT_ERROR_MESSAGE is always set. With an exception, OUT_EXCEPTION is added and
                // the result code is 10020; otherwise the code is 10010.
                Intent intent = new Intent();
                intent.putExtra("OUT_ERROR_MESSAGE", message);
                if (e != null) {
                    intent.putExtra("OUT_EXCEPTION", e);
                    setResult(10020, intent);
                } else {
                    setResult(10010, intent);
                }
                QuickLoginAuthenticationActivity.this.finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * No work starts until the user answers the confirmation dialog shown here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_login_authentication);

        YesNoDialogFragment.newInstance(getString(R.string.msg_text_confirm_quick_login)
         , new YesNoDialogFragment.OnClickListener() {
            @Override
            public void onButtonYesClick() {
                // The client is initialized first because FidoOperation.init reports to this
                // activity, and operationDone then calls AuthServiceClient.startQuickLogin.
                AuthServiceClient.init(QuickLoginAuthenticationActivity.this);
                FidoOperation.init(QuickLoginAuthenticationActivity.this, QuickLoginAuthenticationActivity.this);
            }

            @Override
            public void onButtonNoClick() {
                setResult(RESULT_CANCELED);
                QuickLoginAuthenticationActivity.this.finish();
            }

            // The listener type requires these Parcelable methods; writeToParcel writes nothing.
            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {

            }
        }).show(getFragmentManager(), "yesNoDialog");
    }

    @Override
    public void onSelectServiceNegative() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onSelectServicePositive(String whichService) {
        // A service name that maps to no type sets RESULT_CANCELED and finishes.
        ServiceKeyUtil.ServiceType serviceType = ServiceKeyUtil.getServiceType(whichService);
        if (serviceType == null) {
            setResult(RESULT_CANCELED);
            finish();
        }
        // FUTURES selects the futures list, and any other type selects the securities list.
        List<SharedPreferencesHelper.UserData> userDataList = serviceType == ServiceKeyUtil.ServiceType.FUTURES ? futuresUserDataList : securitiesUserDataList;
        if (userDataList.size() == 1) {
        }
    }

    @Override
    public void onSelectServiceUserNegative() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onSelectServiceUserPositive(long srvUserId, String whichService) {
        // Uses the start response stored when several service user ids were returned.
        authenticate(srvUserId, startQuickLoginDataReceive);
    }

    @Override
    public void operationException(FidoOperationException e) {
        finishActivity(e.getLocalizedMessage(), e);
    }

    /**
     * Runs once FIDO initialization succeeds and starts the server side of the quick login.
     */
    @Override
    public void operationDone(Void unused) {
        // check user exists
        if (!SharedPreferencesHelper.hasUserData(QuickLoginAuthenticationActivity.this)) {
            finishActivity(getString(R.string.error_msg_text_no_service_user_id), null);
            return;
        }

        Intent intent = getIntent();
        String data = null;
        // The srvUserId extra is read only for this action; any other action leaves data null, so
        // the stored FIDO id is used.
        if ("com.telletro.biometric.r2fas.uap.intent.action.QUICK_LOGIN_AUTH".equals(intent.getAction())) {
            data = intent.getStringExtra("srvUserId");
        }
        AppLog.debug("UserAuthAppLog", "service user id = " + data);

        SharedPreferencesHelper.UserData userData = SharedPreferencesHelper.getUserData(QuickLoginAuthenticationActivity.this);
        if (userData == null) {
            finishActivity(getString(R.string.error_msg_text_no_service_user_id), null);
            return;
        }

        // The set holds only the stored FIDO id. A non-blank extra must equal that id: with a
        // stored id "42" and an extra "42", the set stays {"42"}; with an extra "7", the activity
        // ends with the no-service-user error.
        Set<String> serviceUserIds = new HashSet<>();
        serviceUserIds.add(userData.getFidoId());
        if (!CommonUtil.isBlank(data)) {
            if (!serviceUserIds.contains(data)) {
                finishActivity(getString(R.string.error_msg_text_no_service_user_id), null);
                return;
            } else {
                serviceUserIds.clear();
                serviceUserIds.add(data);
            }
        }


        final StartQuickLoginDataSend startQuickLoginDataSend = new StartQuickLoginDataSend();
        // The request is sent without a JWT.
        startQuickLoginDataSend.setJwt(null);
        startQuickLoginDataSend.setSrvUserIds(serviceUserIds.toArray(new String[serviceUserIds.size()]));

        // Same background pattern as in authenticate: a captured exception is checked before a
        // null result.
        new AsyncTask<Void, Void, StartQuickLoginDataReceive>() {

            private Exception e;

            @Override
            protected StartQuickLoginDataReceive doInBackground(Void... params) {
                try {
                    return AuthServiceClient.startQuickLogin(startQuickLoginDataSend);
                } catch (AuthServiceException | IOException e) {
                    this.e = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final StartQuickLoginDataReceive startQuickLoginDataReceive) {
                if (e != null) {
                    finishActivity(e.getLocalizedMessage(), e);
                    return;
                }
                if (startQuickLoginDataReceive == null) {
                    finishActivity(getString(R.string.error_msg_text_receive_data_null, "{null}"), null);
                    return;
                }

                // A blank authentication request href from the server is treated as no pending
                // login, before the user ids are looked at.
                if (CommonUtil.isBlank(startQuickLoginDataReceive.getAuthReqHref())) {
                    finishActivity(getString(R.string.error_msg_text_no_login_pending_for_auth), null);
                    return;
                }

                if (startQuickLoginDataReceive.getSrvUserIds() == null) {
                    finishActivity(getString(R.string.error_msg_text_no_login_pending_for_auth), null);
                } else {

                    // With exactly one id, the string is parsed with Long.valueOf and
                    // authentication starts at once, without any selection dialog.
                    if (startQuickLoginDataReceive.getSrvUserIds().length == 1) {
                        authenticate(Long.valueOf(startQuickLoginDataReceive.getSrvUserIds()[0]), startQuickLoginDataReceive);
                    } else {
                        // several service user ids: keep the response for the later user selection
                        QuickLoginAuthenticationActivity.this.startQuickLoginDataReceive = startQuickLoginDataReceive;
                        Set<String> serviceUserIds = new HashSet<>();
                        serviceUserIds.addAll(Arrays.asList(startQuickLoginDataReceive.getSrvUserIds()));
                        // Both lists are created empty here, and the counts logged below are taken
                        // from these lists.
                        securitiesUserDataList = new ArrayList<>();
                        futuresUserDataList = new ArrayList<>();

                        AppLog.debug("UserAuthAppLog", "securities user count: " + securitiesUserDataList.size());
                        AppLog.debug("UserAuthAppLog", "futures user count: " + futuresUserDataList.size());

                        // When both lists are non-empty, the service chooser is shown; when both
                        // are empty, the activity ends with the no-pending error; when exactly one
                        // is non-empty, neither branch runs.
                        if (securitiesUserDataList.size() > 0) {
                            if (futuresUserDataList.size() > 0) {
                                SelectServiceDialogFragment dialogFragment = SelectServiceDialogFragment.newInstance();
                                dialogFragment.show(getFragmentManager(), "selectServiceDialog");
                            }
                        } else {
                            if (futuresUserDataList.size() <= 0) {
                                finishActivity(getString(R.string.error_msg_text_no_login_pending_for_auth), null);
                            }
                        }

                    }
                }
            }
        }.execute();
    }

}

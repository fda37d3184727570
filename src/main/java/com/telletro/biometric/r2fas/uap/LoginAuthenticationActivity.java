/*
 * Runs a login approval for the single stored service user. It starts when the FIDO layer calls
 * operationDone, which FidoOperation.init in onCreate receives this activity as its callback for.
 * It then sends that user's FIDO id to the auth service with no JWT, checks the reply for a
 * pending request link and login accounts, and hands the reply to SelectLoginAccountActivity.
 * Whatever that screen returns is passed straight back to this activity's caller, and every
 * failure ends the activity through finishActivity.
 */
package com.telletro.biometric.r2fas.uap;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.qualevik.fido.client.sdk.ui.TransactionDisplayer;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceClient;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceException;
import com.telletro.biometric.r2fas.uap.authservice.StartLoginDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.StartLoginDataSend;
import com.telletro.biometric.r2fas.uap.logging.AppLog;
import com.telletro.biometric.r2fas.uap.logging.Result;
import com.telletro.biometric.r2fas.uap.fragment.SelectServiceUserDialogFragment;
import com.telletro.biometric.r2fas.uap.util.CommonUtil;
import com.telletro.biometric.r2fas.uap.util.SharedPreferencesHelper;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LoginAuthenticationActivity extends AppCompatActivity implements ActivityConstant, FidoOperationCallback<Void>, SelectServiceUserDialogFragment.SelectServiceUserDialogListener {

    private static final int ACTIVITY_REQUEST_CODE_DAON_TRANSACTION_DISPLAYER = 100;

    /**
     * Request code for SelectLoginAccountActivity; onActivityResult matches on it to forward that
     * screen's result as this activity's own.
     */
    private static final int REQ_CODE_SELECT_LOGIN_ACCOUNT = 360;

    private TransactionDisplayer transactionDisplayer = null;
    /**
     * Set only in the branch where more than one login account came back.
     */
    private StartLoginDataReceive startLoginDataReceive = null;
    private List<SharedPreferencesHelper.UserData> securitiesUserDataList = null;

    /**
     * Logs the message, then ends with result 10020 and the exception in OUT_EXCEPTION when e is
     * non-null, or 10010 with only OUT_ERROR_MESSAGE otherwise. Example: no stored service user
     * gives 10010 with the no-service-user text.
     */
    private void finishActivity(String errorMessage, Exception e) {
        AppLog.error("UserAuthAppLog", errorMessage);
        Intent intent = new Intent();
        intent.putExtra("OUT_ERROR_MESSAGE", errorMessage);
        if (e != null) {
            intent.putExtra("OUT_EXCEPTION", e);
            setResult(10020, intent);
        } else {
            setResult(10010, intent);
        }
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The chooser's resultCode and data are copied unchanged, so the caller sees exactly what
        // SelectLoginAccountActivity returned.
        if (requestCode == REQ_CODE_SELECT_LOGIN_ACCOUNT) {
            AppLog.info("TempAndCon ", "resultCode"+resultCode);

            setResult(resultCode, data);
            finish();
        }

        // Still runs for the chooser's request code too, because finish() only schedules teardown
        // and does not return from this method.
        if (transactionDisplayer != null) {
            transactionDisplayer.processActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AuthServiceClient is set up before FidoOperation.init, which gets this activity both as
        // context and as callback.
        AuthServiceClient.init(this);
        FidoOperation.init(this, this);
    }

    @Override
    public void onSelectServiceUserNegative() {
        // Declining the service-user dialog cancels the whole login with RESULT_CANCELED and no
        // data.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onSelectServiceUserPositive(long operationId, String userIds) {
        // Only logs the chosen operation id; no request is sent from here.
        AppLog.debug("UserAuthAppLog", "login auth for operation id: " + operationId);
    }

    @Override
    public void operationException(FidoOperationException e) {
        finishActivity(e.getLocalizedMessage(), e);
    }

    @Override
    public void operationDone(Void value) {
        // サービスユーザ情報をロード
        if (!SharedPreferencesHelper.hasUserData(this)) {
            finishActivity(getString(R.string.error_msg_text_no_service_user_id), null);
            return;
        }
        SharedPreferencesHelper.UserData userData = SharedPreferencesHelper.getUserData(this);
        if (userData == null) {
            finishActivity(getString(R.string.error_msg_text_no_service_user_id), null);
            return;
        }
        // サービス側に基本認証
        Set<String> srvUserIds = new HashSet<>();
        // A one-element set, turned into an array below, so srvUserIds holds exactly this user's
        // FIDO id.
        srvUserIds.add(userData.getFidoId());
        final StartLoginDataSend dataSend = new StartLoginDataSend();
        // No JWT is sent; the user is identified by FIDO id alone, unlike the QR-code flow, which
        // sends the JWT from its intent.
        dataSend.setJwt(null);
        dataSend.setSrvUserIds(srvUserIds.toArray(new String[srvUserIds.size()]));

        new AsyncTask<Void, Void, Result<StartLoginDataReceive>>() {
            private Exception e;

            @Override
            protected Result<StartLoginDataReceive> doInBackground(Void... voids) {
                // Runs off the main thread; either failure type is kept in e and also wrapped in
                // the Result, and onPostExecute checks e before anything else.
                try {
                    return new Result<>(AuthServiceClient.startLogin(dataSend));
                } catch (AuthServiceException | IOException e) {
                    this.e = e;
                    return new Result<>(this.e);
                }
            }

            @Override
            protected void onPostExecute(Result<StartLoginDataReceive> result) {
                if (e != null) {
                    finishActivity(e.getLocalizedMessage(), e);
                    return;
                }
                // Guards a null Result or null reply; "{null}" fills the message's placeholder.
                if (result == null || result.getValue() == null) {
                    finishActivity(getString(R.string.error_msg_text_receive_data_null, "{null}"), null);
                    return;
                }

                // リターンコードの判定
                if (result.getValue().isError()) {
                    finishActivity(result.getValue().getErrorMessage(), null);
                    return;
                }

                // リターンデータの判定
                if (CommonUtil.isBlank(result.getValue().getAuthReqHrefSil())) {
                    //ログイン保留中の認証リクエストが存在しない場合
                    finishActivity(getString(R.string.error_msg_text_no_login_pending_for_auth), null);
                    return;
                } else if(result.getValue().getLoginAccounts() == null || result.getValue().getLoginAccounts().size() == 0) {
                    // A reply with a request link but a null or empty account list gets the same
                    // no-pending-login message as a blank link.
                    finishActivity(getString(R.string.error_msg_text_no_login_pending_for_auth), null);
                    return;
                }else if(result.getValue().getLoginAccounts().size() == 1) {
                    Intent intent = new Intent(LoginAuthenticationActivity.this, SelectLoginAccountActivity.class);
                    intent.putExtra("loginAccountList", result.getValue());
                    startActivityForResult(intent, REQ_CODE_SELECT_LOGIN_ACCOUNT);
                } else {
                    // Only this branch keeps the reply; in both branches the chooser's answer
                    // comes back through onActivityResult.
                    startLoginDataReceive = result.getValue();
                    AppLog.debug("UserAuthAppLog", "Available account number :" + result.getValue().getLoginAccounts().size());
                    Intent intent = new Intent(LoginAuthenticationActivity.this, SelectLoginAccountActivity.class);
                    intent.putExtra("loginAccountList", result.getValue());
                    startActivityForResult(intent, REQ_CODE_SELECT_LOGIN_ACCOUNT);
                }
            }
        }.execute();
    }

}

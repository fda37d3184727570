/*
 * Logs in with a JWT passed in the launching intent. It runs a chain in which each step starts
 * from the previous step's callback: start-login with the JWT, choice of login account,
 * continue-login, a FINGERPRINT FIDO step shown through TransactionDisplayer, continue-login2 with
 * the stored device token, then FIDO post-authentication. Server calls run in AsyncTasks and FIDO
 * steps report through FidoOperationCallback, so the main thread never waits on them. A reply with
 * one account is authenticated at once; with several, SelectServiceUserDialogFragment asks, and
 * its positive answer resumes from startLoginDataReceive. Any failure ends the activity through
 * finishActivity, and only full success returns RESULT_OK.
 */
package com.telletro.biometric.r2fas.uap;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.qualevik.fido.client.sdk.ui.TransactionDisplayer;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceClient;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceException;
import com.telletro.biometric.r2fas.uap.authservice.ContinueLogin2DataReceive;
import com.telletro.biometric.r2fas.uap.authservice.ContinueLogin2DataSend;
import com.telletro.biometric.r2fas.uap.authservice.ContinueLoginDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.ContinueLoginDataSend;
import com.telletro.biometric.r2fas.uap.authservice.StartLoginDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.StartLoginDataSend;
import com.telletro.biometric.r2fas.uap.logging.AppLog;
import com.telletro.biometric.r2fas.uap.fragment.SelectServiceUserDialogFragment;
import com.telletro.biometric.r2fas.uap.util.CommonUtil;
import com.telletro.biometric.r2fas.uap.util.SharedPreferencesHelper;

import java.io.IOException;

/**
 * JWTを使って基本認証および FIDO認証を行う。
 */
public class LoginAuthenticationQrCodeActivity extends AppCompatActivity implements ActivityConstant, FidoOperationCallback<Void>, SelectServiceUserDialogFragment.SelectServiceUserDialogListener {

    /**
     * Intent extra key for the JWT; operationDone ends with the no-JWT message when isBlank
     * reports it blank.
     */
    public static final String INTENT_EXTRAS_IN_PARAM_JSON_WEB_TOKEN = "IN_JSON_WEB_TOKEN";

    private static final int ACTIVITY_REQUEST_CODE_DAON_TRANSACTION_DISPLAYER = 100;

    /**
     * Created only just before the second FIDO step; until then onActivityResult hands results to
     * the superclass.
     */
    private TransactionDisplayer transactionDisplayer = null;
    /**
     * Holds the start-login reply only when several accounts came back, so
     * onSelectServiceUserPositive can continue with it after the dialog.
     */
    private StartLoginDataReceive startLoginDataReceive = null;

    /**
     * Result 10020 carries the exception in OUT_EXCEPTION; 10010 carries only the message, as when
     * the JWT or stored user is missing.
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

    /**
     * Takes over once a login account is chosen: operationId names that account, and the first
     * FIDO step turns the start-login reply into a ContinueLoginDataSend. userData is final so the
     * nested callbacks can reuse its FIDO id.
     */
    private void authenticate(long operationId, StartLoginDataReceive startLoginDataReceive) {
        final SharedPreferencesHelper.UserData userData = SharedPreferencesHelper.getUserData(this);
        FidoOperation.doFidoAuthenticationForLogin(operationId, userData.getFidoId(), startLoginDataReceive, new FidoOperationCallback<ContinueLoginDataSend>() {
            @Override
            public void operationException(FidoOperationException e) {
                finishActivity(e.getLocalizedMessage(), e);
            }

            @Override
            public void operationDone(final ContinueLoginDataSend continueLoginDataSend) {
                // Continue-login runs in the background; a failure is kept in e and null is
                // returned, and onPostExecute checks e first.
                new AsyncTask<Void, Void, ContinueLoginDataReceive>() {
                    private Exception e;

                    @Override
                    protected ContinueLoginDataReceive doInBackground(Void... voids) {
                        try {
                            return AuthServiceClient.continueLogin(continueLoginDataSend);
                        } catch (AuthServiceException | IOException e) {
                            this.e = e;
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(ContinueLoginDataReceive continueLoginDataReceive) {
                        if (e != null) {
                            finishActivity(e.getLocalizedMessage(), e);
                            return;
                        }
                        // Covers a null reply that came back without an exception.
                        if (continueLoginDataReceive == null) {
                            finishActivity(getString(R.string.error_msg_text_receive_data_null, "{null}"), null);
                            return;
                        }

                        // リターンデータの判定
                        if (CommonUtil.isBlank(continueLoginDataReceive.getAuthReqHref())) {
                            //ログイン保留中の認証リクエストが存在しない場合
                            finishActivity(getString(R.string.error_msg_text_no_login_pending_for_auth), null);
                            return;
                        }

                        // Built with request code 100; from here on onActivityResult routes every
                        // activity result to this displayer.
                        transactionDisplayer = new TransactionDisplayer(LoginAuthenticationQrCodeActivity.this, ACTIVITY_REQUEST_CODE_DAON_TRANSACTION_DISPLAYER);

                        // Second FIDO step, always with FINGERPRINT as the confirmation, using the
                        // same operationId and FIDO id as the first.
                        FidoOperation.doFidoAuthenticationForLogin2(operationId, userData.getFidoId(), continueLoginDataReceive, transactionDisplayer, "FINGERPRINT", new FidoOperationCallback<ContinueLogin2DataSend>() {
                            @Override
                            public void operationException(FidoOperationException e) {
                                finishActivity(e.getLocalizedMessage(), e);
                            }

                            @Override
                            public void operationDone(final ContinueLogin2DataSend send) {
                                // The stored device token is set on the request before the task
                                // starts, so doInBackground sends it with continueLogin2.
                                send.setDeviceToken1(SharedPreferencesHelper.loadFcmDeviceToken(LoginAuthenticationQrCodeActivity.this));

                                new AsyncTask<Void, Void, ContinueLogin2DataReceive>() {
                                    private Exception e;

                                    @Override
                                    protected ContinueLogin2DataReceive doInBackground(Void... voids) {
                                        try {
                                            // Same error pattern as continue-login: the exception
                                            // goes into e and null is returned.
                                            return AuthServiceClient.continueLogin2(send);
                                        } catch (AuthServiceException | IOException e) {
                                            this.e = e;
                                            return null;
                                        }
                                    }

                                    @Override
                                    protected void onPostExecute(ContinueLogin2DataReceive receive2) {
                                        if (e != null) {
                                            LoginAuthenticationQrCodeActivity.this.finishActivity(e.getLocalizedMessage(), e);
                                            return;
                                        }
                                        // A null second reply without an exception ends with the
                                        // receive-data-null message.
                                        if (receive2 == null) {
                                            finishActivity(getString(R.string.error_msg_text_receive_data_null, "{null}"), null);
                                            return;
                                        }

                                        // ログイン成功
                                        FidoOperation.doFidoPostAuthenticationForLogin(receive2, new FidoOperationCallback<Void>() {
                                            @Override
                                            public void operationException(FidoOperationException e) {
                                                LoginAuthenticationQrCodeActivity.this.finishActivity(e.getLocalizedMessage(), e);
                                            }

                                            @Override
                                            public void operationDone(Void v) {
                                                // The only RESULT_OK path: start-login, both
                                                // continue calls and post-authentication all
                                                // succeeded.
                                                setResult(RESULT_OK);
                                                finish();
                                            }
                                        });
                                    }
                                }.execute();
                            }
                        });
                    }
                }.execute();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before the displayer exists go to the superclass.
        if (transactionDisplayer != null) {
            transactionDisplayer.processActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthServiceClient.init(this);
        FidoOperation.init(this, this);
    }

    @Override
    public void onSelectServiceUserNegative() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onSelectServiceUserPositive(long operationId, String userId) {
        // Resumes with the reply stored before the dialog was shown; userId is not passed on,
        // since authenticate reads the stored user's FIDO id itself.
        authenticate(operationId, startLoginDataReceive);
    }

    @Override
    public void operationException(FidoOperationException e) {
        // A failure reported for the FidoOperation.init callback ends the activity with the
        // exception attached.
        finishActivity(e.getLocalizedMessage(), e);
    }

    @Override
    public void operationDone(Void value) {
        // Intentパラメータを取得
        final String jsonWebToken = getIntent().getStringExtra(INTENT_EXTRAS_IN_PARAM_JSON_WEB_TOKEN);
        // The JWT is checked first, then the stored user data; either one missing ends the
        // activity before any network call.
        if (CommonUtil.isBlank(jsonWebToken)) {
            finishActivity(getString(R.string.error_msg_text_no_jwt), null);
            return;
        }
        // サービスユーザ情報をロード
        if (!SharedPreferencesHelper.hasUserData(this)) {
            finishActivity(getString(R.string.error_msg_text_no_service_user_id), null);
            return;
        }
        // サービス側に基本認証
        final StartLoginDataSend dataSend = new StartLoginDataSend();
        // Only the JWT is set on the request here, with no service user ids.
        dataSend.setJwt(jsonWebToken);
        new AsyncTask<Void, Void, StartLoginDataReceive>() {
            private Exception e;

            @Override
            protected StartLoginDataReceive doInBackground(Void... voids) {
                try {
                    return AuthServiceClient.startLogin(dataSend);
                } catch (AuthServiceException | IOException e) {
                    this.e = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(StartLoginDataReceive receive) {
                if (e != null) {
                    finishActivity(e.getLocalizedMessage(), e);
                    return;
                }
                // A null reply without an exception ends with the receive-data-null message.
                if (receive == null) {
                    finishActivity(getString(R.string.error_msg_text_receive_data_null, "{null}"), null);
                    return;
                }

                // リターンデータの判定
                SharedPreferencesHelper.getUserData(LoginAuthenticationQrCodeActivity.this);
                // 1つのみの場合は自動的に認証する
                if (receive.getLoginAccounts().size() == 1) {
                    // The operation id comes from the first and only entry of the account list.
                    // Example: a reply with 3 accounts takes the dialog branch instead.
                    authenticate(receive.getLoginAccounts().get(0).getOperationId(), receive);
                } else {
                    // the user picks the login; onSelectServiceUser* take it from here
                    startLoginDataReceive = receive;
                    // The account list returned by the server fills the dialog; the stored reply
                    // above must already be set when the user answers.
                    SelectServiceUserDialogFragment.newInstance(receive.getLoginAccounts()).show(getFragmentManager(), SelectServiceUserDialogFragment.TAG);
                }
            }
        }.execute();
    }

}

/*
 * Registers this device by chaining three server calls and two FIDO steps through callbacks, with
 * each network call in an AsyncTask whose result is handled back on the main thread. The intent
 * extras give the one-time password, account number, partial document id, user name and,
 * optionally, birthday; operationDone copies them into fields that later steps reuse. Failures end
 * the activity either through finishActivity or through a direct setResult and finish, with the
 * error carried in OUT_ERROR_MESSAGE or OUT_EXCEPTION. On the account list path,
 * contregdataReceive holds the start response until the user goes on through doVerifyOTP.
 */
package com.telletro.biometric.r2fas.uap;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telletro.biometric.r2fas.uap.authservice.AuthServiceClient;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceException;
import com.telletro.biometric.r2fas.uap.authservice.ContinueRegistrationDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.ContinueRegistrationDataSend;
import com.telletro.biometric.r2fas.uap.authservice.OperationResponseDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.Operations;
import com.telletro.biometric.r2fas.uap.authservice.StartRegistrationDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.StartRegistrationDataSend;
import com.telletro.biometric.r2fas.uap.base.BaseActivity;
import com.telletro.biometric.r2fas.uap.logging.AppConfig;
import com.telletro.biometric.r2fas.uap.logging.AppLog;
import com.telletro.biometric.r2fas.uap.logging.Result;
import com.telletro.biometric.r2fas.uap.util.ServiceKeyUtil;
import com.telletro.biometric.r2fas.uap.util.SharedPreferencesHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Drives the registration flow. onCreate initialises FidoOperation with this activity as callback,
 * operationDone then starts registration with the server, and the result either goes straight to
 * FIDO registration or, when platformLogins is set, first shows the account list.
 */
public class RegistrationQrCodeActivity extends BaseActivity implements ActivityConstant, FidoOperationCallback<Void> {

    /**
     * Request code for RegistrationCompleteActivity; onActivityResult matches it and forwards that
     * screen's result and data to this activity's caller.
     */
    public static final int ACTIVITY_REQUEST_CODE_ACTIVITY_REGISTRATION_COMPLETE = 200;
    /**
     * Assigned only in showListingUI, so doVerifyOTP needs the account list layout to be showing
     * before it hides this view.
     */
    private View mainview;
    private RecyclerView mRecyclerView;
    private AccountAdapter adapter;
    /**
     * Accounts from the getLogin response; set to an empty list when the server sends no platform
     * logins.
     */
    public List<Operations> mLoginAccountList;
    /**
     * Start registration response kept by showListingUI so doVerifyOTP can register with it after
     * the user acts on the list.
     */
    StartRegistrationDataReceive contregdataReceive;
    ProgressBar progressBar;
    /**
     * accountNum and birthday start as empty strings and are overwritten in operationDone;
     * birthday is only read when regByBirth is set.
     */
    String otp,accountNum = "",birthday = "",partialDoc,userRealName ;
    /**
     * Intent extra keys the caller uses to pass the registration inputs.
     */
    public static final String INTENT_EXTRAS_IN_PARAM_ONE_TIME_PASSWORD = "IN_ONE_TIME_PASSWORD";
    public static final String INTENT_EXTRAS_IN_PARAM_ACCOUNTNUM = "IN_ACCOUNTNUM";
    public static final String INTENT_EXTRAS_IN_PARAM_BIRTHDAY = "IN_BIRTHDAY";
    public static final String INTENT_EXTRAS_IN_PARAM_PARTIALDOC = "IN_PARTIALDOC";
    public static final String INTENT_EXTRAS_IN_PARAM_USERNAME = "IN_USERNAME";

    public static final String INTENT_EXTRAS_IN_PARAM_JSON_WEB_TOKEN = "IN_JSON_WEB_TOKEN";


    /**
     * Ends with result code 3 and no data, the same result as onBackPressed; the View parameter
     * fits a layout click handler.
     */
    public void doCancel(View view) {
        setResult(3,null);
        finish();
    }

    /**
     * Continues after the account list is shown. It hides the list layout and registers with the
     * stored start response. The use_passcode preference defaults to false, so FINGERPRINT is used
     * unless an earlier fallback stored true.
     */
    public void doVerifyOTP(View view) {
        mainview.setVisibility(View.GONE);
        System.out.println("start reg");
        String authType;
        if(SharedPreferencesHelper.loadBoolean("use_passcode",false,this)) {
            System.out.println("moved to pin");
            authType = "PIN";
        }else{
            authType = "FINGERPRINT";
        }
        registerAuthenticator(contregdataReceive,accountNum,userRealName,partialDoc, authType);
    }

    /**
     * Logs and returns the message in OUT_ERROR_MESSAGE. With an exception the result code is
     * 10020 and OUT_EXCEPTION is added; without one it is 10010. For example, an isError response
     * from getLogin passes null and gives 10010.
     */
    final void finishActivity(String errorMessage, Exception error) {
        AppLog.error("UserAuthAppLog", errorMessage);

        Intent data = new Intent();
        data.putExtra("OUT_ERROR_MESSAGE", errorMessage);
        if (error != null) {
            data.putExtra("OUT_EXCEPTION", error);
            setResult(10020, data);
        }
        else {
            setResult(10010, data);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.info("RegistrationQRC ", "resultCode" + resultCode);
        // Only the completion screen's result is passed through; any other request code goes to
        // the base class.
        if (requestCode == ACTIVITY_REQUEST_CODE_ACTIVITY_REGISTRATION_COMPLETE) {
            setResult(resultCode, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both clients are set up before any call. Because this activity is passed as the
        // FidoOperation callback, its operationDone or operationException runs when init ends, and
        // that callback is what starts the flow.
        AuthServiceClient.init(this);
        FidoOperation.init(this, this);
    }

    @Override
    public void onBackPressed() {
        // Result code 3 with no data, matching doCancel.
        setResult(3,null);
        finish();
    }


    @Override
    public void operationDone(Void unused) {
        // Runs once FIDO init succeeds and reads every input from the launching intent at this
        // point.
        otp = getIntent().getStringExtra(INTENT_EXTRAS_IN_PARAM_ONE_TIME_PASSWORD);

        accountNum = getIntent().getStringExtra(INTENT_EXTRAS_IN_PARAM_ACCOUNTNUM);

       partialDoc = getIntent().getStringExtra(INTENT_EXTRAS_IN_PARAM_PARTIALDOC);
        // The user name extra must be present because it is uppercased here; the uppercased value
        // is what gets sent and later saved.
        userRealName = getIntent().getStringExtra(INTENT_EXTRAS_IN_PARAM_USERNAME).toUpperCase();
        // Birthday is read only with regByBirth set. The request below sends either birth or name,
        // never both.
        if(AppConfig.getInstance().regByBirth) {
            birthday = getIntent().getStringExtra(INTENT_EXTRAS_IN_PARAM_BIRTHDAY);
        }
        final StartRegistrationDataSend startregdataSend = new StartRegistrationDataSend();
        // The request carries the subscriber id, account number, partial document id, OTP and one
        // of birth or name.
        startregdataSend.setSubscriberId(ServiceKeyUtil.getSubscriberId(this));
        startregdataSend.setAccountNo(accountNum);
        startregdataSend.setPartialDocId(partialDoc);
        if(AppConfig.getInstance().regByBirth) {
            startregdataSend.setBirth(birthday);
        }else {
            startregdataSend.setName(userRealName);
        }
        startregdataSend.setOtp(otp);
        AppLog.info("UserAuthAppLog", "startReg is processing ");

        // The server call runs off the main thread in doInBackground; onPostExecute then acts on
        // the result on the main thread.
        new AsyncTask<Void, Void, Result<StartRegistrationDataReceive>>() {

            // Records the thrown exception. A Result is built from the exception as well, but
            // onPostExecute checks this field first.
            private Exception e;
            @Override
            protected Result<StartRegistrationDataReceive> doInBackground(Void... voids) {
                try {
                    StartRegistrationDataReceive res= AuthServiceClient.startRegistrationSinglePolicy(startregdataSend);
                    return new Result<>( res);

                } catch (AuthServiceException | IOException e) {
                    this.e = e;
                    return new Result<>(e);
                }
            }
            @Override
            protected void onPostExecute(Result<StartRegistrationDataReceive> response) {
                // Network or service failures end with the exception's message and code 10020.
                if (e != null) {
                    finishActivity(e.getLocalizedMessage(),e);
                    return;
                }
                // A missing value and an error flag both report the wrong-OTP string; the
                // Exception attached to each makes the result code 10020.
                if (response == null || response.getValue() == null) {
                    finishActivity(getString(R.string.registration__OTP_Wrong) ,new Exception(getString(R.string.registration__OTP_Wrong)));
                    return;
                }
                if (response.getValue().isError()) {
                    finishActivity(getString(R.string.registration__OTP_Wrong) , new Exception(getString(R.string.registration__OTP_Wrong)));
                    return;
                }
                // With platformLogins set the user picks from the account list and continues
                // through doVerifyOTP. Otherwise FIDO registration starts at once.
                if(AppConfig.getInstance().platformLogins){
                    showListingUI(response.getValue());
                }else {
                    System.out.println("start reg");
                    String authType;
                    // Chooses the authenticator the same way doVerifyOTP does.
                    if(SharedPreferencesHelper.loadBoolean("use_passcode",false,RegistrationQrCodeActivity.this)) {
                        System.out.println("moved to pin");
                        authType = "PIN";
                    }else{
                        authType = "FINGERPRINT";
                    }
                    registerAuthenticator(response.getValue(),accountNum,userRealName,partialDoc, authType);
                }
            }
        }.execute();
    }

    @Override
    public void operationException(FidoOperationException error) {
        // A failed FIDO init ends the activity with the error's message and code 10020.
        finishActivity(error.getLocalizedMessage(), error);
    }

    private void showListingUI(StartRegistrationDataReceive response) {

        this.contregdataReceive = response;


        // The content view must be set before the findViewById calls, or they cannot find these
        // views.
        setContentView(R.layout.activity_registration_acctlist);
        mRecyclerView = findViewById(R.id.loginidsRV);
        mainview = findViewById(R.id.viewLayout);
        getOTPAccount(response);
    }

    /**
     * Sends only the subscriber id and the uppercased account number to getLogin to fetch the
     * accounts tied to this registration.
     */
    private void getOTPAccount(StartRegistrationDataReceive response) {
        final StartRegistrationDataSend loginDataSend = new StartRegistrationDataSend();
        loginDataSend.setSubscriberId(ServiceKeyUtil.getSubscriberId(this));
        loginDataSend.setAccountNo(accountNum.toUpperCase());


        new AsyncTask<Void, Void, Result<OperationResponseDataReceive>>() {
            private Exception e;

            @Override
            protected Result<OperationResponseDataReceive> doInBackground(Void... aVoid) {
                try {

                    OperationResponseDataReceive res = AuthServiceClient.getLogin(loginDataSend);
                    return new Result<>(res);
                } catch (AuthServiceException | IOException e) {
                    this.e = e;
                    return new Result<>(e);
                }
            }

            @Override
            protected void onPostExecute(Result<OperationResponseDataReceive> response) {
                if (e != null) {
                    finishActivity(e.getLocalizedMessage(),e);
                    return;
                }
                if (response == null || response.getValue() == null) {
                    finishActivity(getString(R.string.error_msg_text_receive_data_null, "{null}") ,null);
                    return;
                }
                if (response.getValue().isError()) {
                    finishActivity(response.getValue().getErrorMessage(),null);
                    return;
                }
                // A result of -1 ends the activity with the no-such-user message and code 10010. A
                // result of 0 shows the list. Any other value leaves the activity open with no
                // change.
                switch (response.getValue().getResult()) {
                    case -1:
                        finishActivity(getString(R.string.error_msg_text_no_such_user),null);
                        break;

                    case 0:
                        // Only a non-null array builds the adapter; with null the list is stored
                        // as empty and no adapter is set.
                        if (response.getValue().getPlatformlogins()!= null) {
                            mLoginAccountList = Arrays.asList(response.getValue().getPlatformlogins());
                            setupaccountList(mLoginAccountList);

                        } else {
                            mLoginAccountList = Collections.emptyList();
                        }
                        break;
                }
            }
        }.execute();
    }

    /**
     * Uses a vertical linear layout and binds an adapter over the same list object stored in
     * mLoginAccountList.
     */
    private void setupaccountList(List<Operations> plreponse) {

        RecyclerView.LayoutManager mLayout = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayout);
        mLoginAccountList = plreponse;
        adapter = new AccountAdapter(this,plreponse);
        mRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows one row per Operations entry, using the shared setting option row layout.
     */
    class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.ViewHolder> {
        private List<Operations> mLoginAccounts;
        private Context context;

        public AccountAdapter(Context context, List<Operations> msettingOptions) {
            this.context = context;
            this.mLoginAccounts = msettingOptions;
        }
        @Override
        public RegistrationQrCodeActivity.AccountAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the row itself.
            View view = LayoutInflater.from(context).inflate(R.layout.item_setting_option, parent, false);
            RegistrationQrCodeActivity.AccountAdapter.ViewHolder holder = new ViewHolder(view);

            holder.subscriberApplicationUserId = view.findViewById(R.id.setting_action);
            holder.baseline = view.findViewById(R.id.baseline);
            holder.moreimg = view.findViewById(R.id.moreimg);
            return holder;
        }

        @Override
        public void onBindViewHolder(final RegistrationQrCodeActivity.AccountAdapter.ViewHolder holder, final int position) {
            final Operations item = mLoginAccounts.get(position);

            // Each row shows only the account's subscriber application user id; the more icon and
            // separator line from the shared layout are hidden.
            holder.subscriberApplicationUserId.setText(item.getSubscriberApplicationUserId());
            holder.moreimg.setVisibility(View.GONE);
            holder.baseline.setVisibility(View.GONE);



        }

        @Override
        public int getItemCount() {
            return mLoginAccounts.size();
        }
        /**
         * Removes the item at the given position.
         * @param i position of the item to remove
         */
        public void remove(int i) {
            mLoginAccounts.remove(i);
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            public TextView subscriberApplicationUserId;
            public View baseline;
            public ConstraintLayout view;
            public ImageView moreimg;
            public ViewHolder(View itemView) {
                super(itemView);

            }
        }
    }

    /**
     * Runs the FIDO registration with the server's start response, then sends the result to
     * continueRegistrationSinglePolicy, then runs the FIDO post-registration step. Each stage
     * reports to its own callback. The account, name and document arguments are final so the
     * nested callbacks can use them.
     */
    public void registerAuthenticator(StartRegistrationDataReceive response,final String accountNum,final String userRealName,final String partialDoc,final String authType) {

        FidoOperation.doFidoRegistration(response, authType, this, new FidoOperationCallback<ContinueRegistrationDataSend>() {
            @Override
            public void operationDone(ContinueRegistrationDataSend response) {

                // Saves the server user id at once with the other fields empty; after
                // post-registration succeeds, the call below saves again with the account number
                // and name.
                SharedPreferencesHelper.saveUserData("", response.getSrvUserId(), "", "", "", RegistrationQrCodeActivity.this);

                // Adds the platform, SDK level, brand, model and FCM device token before the data
                // is sent to the server.
                response.setOperatingSystem("AOS");
                response.setOperatingSystemVersion(String.valueOf(Build.VERSION.SDK_INT));
                response.setBrand(Build.BRAND);
                response.setModel(Build.MODEL);
                response.setDeviceToken1(SharedPreferencesHelper.loadFcmDeviceToken(RegistrationQrCodeActivity.this));

                AppLog.info("UserAuthAppLog", "doFidoReg, ContinueReg is processing ");

                new AsyncTask<Void, Void, Result<ContinueRegistrationDataReceive>>() {

                    private Exception e;

                    @Override
                    protected Result<ContinueRegistrationDataReceive> doInBackground(Void... voids) {
                        try {

                            return new Result<>(AuthServiceClient.continueRegistrationSinglePolicy(response));
                        } catch (AuthServiceException | IOException e) {
                            this.e = e;

                            return new Result<>(e);
                        }
                    }

                    @Override
                    protected void onPostExecute(Result<ContinueRegistrationDataReceive> resp) {

                        if (e != null) {
                            // The continue step handles failures like the start step, except that
                            // null or isError responses pass no exception and give code 10010.
                            finishActivity(e.getLocalizedMessage(),e);
                            return;
                        }

                        if (resp == null || resp.getValue() == null) {
                            finishActivity(getString(R.string.error_msg_text_receive_data_null, "{null}") ,null);
                            return;
                        }

                        if (resp.getValue().isError()) {
                            finishActivity(resp.getValue().getErrorMessage(),null);
                            return;
                        }

                        // Hands the server's continue response to the FIDO layer to finish
                        // registering the authenticator on the device.
                        FidoOperation.doFidoPostRegistration(resp.getValue(), RegistrationQrCodeActivity.this, new FidoOperationCallback<Void>() {

                            @Override
                            public void operationDone(Void none) {
                                SharedPreferencesHelper.saveUserData(accountNum, resp.getValue().getSrvUserId(), userRealName, "", "", RegistrationQrCodeActivity.this);
                                // Starts the completion screen, then sets RESULT_OK and finishes
                                // this activity.
                                Intent actReg = new Intent(RegistrationQrCodeActivity.this, RegistrationCompleteActivity.class);
                                startActivityForResult(actReg, ACTIVITY_REQUEST_CODE_ACTIVITY_REGISTRATION_COMPLETE);


                                setResult(RESULT_OK);
                                finish();


                            }

                            @Override
                            public void operationException(FidoOperationException error) {
                                // The FIDO error code becomes the activity result code, and the
                                // error message is wrapped in a new Exception under OUT_EXCEPTION.
                                Intent data = new Intent();
                                data.putExtra("OUT_EXCEPTION", new Exception(error.getErrorMessage()));
                                setResult(error.getErrorCode(), data);
                                setResult(error.getErrorCode());
                                finish();
                            }
                        });
                    }
                }.execute();
            }

            @Override
            public void operationException(FidoOperationException error) {
                error.printStackTrace();
                // Retry with PIN when fingerprint registration fails with error code 3
                if(error.getErrorCode() == 3 && authType.equalsIgnoreCase("FINGERPRINT")) {
                    // Storing the flag makes later runs, through doVerifyOTP or the direct path,
                    // start with PIN. For example, a fingerprint failure with code 3 retries once
                    // as PIN. If PIN then fails with code 3, authType is no longer FINGERPRINT, so
                    // the else branch ends the activity.
                    SharedPreferencesHelper.saveBoolean("use_passcode", true, RegistrationQrCodeActivity.this);
                    registerAuthenticator(response, accountNum, userRealName, partialDoc, "PIN");
                }else {
                    // Other FIDO errors end with the error code as the result and the message
                    // wrapped in OUT_EXCEPTION.
                    Intent data = new Intent();
                    data.putExtra("OUT_EXCEPTION", new Exception(error.getErrorMessage()));
                    setResult(error.getErrorCode(), data);
                    finish();
                }
            }
        });

    }
}

/*
 * Lists pending login operations for the stored user as swipeable rows under a header, and lets
 * the user approve one with FIDO authentication or cancel it by swiping. The list comes either
 * from a StartLoginDataReceive passed in the launching intent or, for the QUICK_LOGIN_AUTH action,
 * from a startLogin request made during creation. Approving a row runs authenticate, which chains
 * a first FIDO step, a continueLogin call, a second FIDO step shown through a
 * TransactionDisplayer, a continueLogin2 call and a post-authentication step, with each server
 * call on an AsyncTask. After a finished login or a cancel, updateLoginAccoutnList fetches the
 * list again and closes the screen when the response's getAuthReqHrefSil is blank. Most failures
 * end the activity through finishActivity, which hands the message and any exception back to the
 * caller.
 */
package com.telletro.biometric.r2fas.uap;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.qualevik.fido.client.sdk.ui.TransactionDisplayer;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceClient;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceException;
import com.telletro.biometric.r2fas.uap.authservice.CancelLoginDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.CancelLoginDataSend;
import com.telletro.biometric.r2fas.uap.authservice.ContinueLogin2DataReceive;
import com.telletro.biometric.r2fas.uap.authservice.ContinueLogin2DataSend;
import com.telletro.biometric.r2fas.uap.authservice.ContinueLoginDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.ContinueLoginDataSend;
import com.telletro.biometric.r2fas.uap.authservice.StartLoginDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.StartLoginDataSend;
import com.telletro.biometric.r2fas.uap.fragment.SimpleMessageDialogFragment;
import com.telletro.biometric.r2fas.uap.fragment.YesNoDialogFragment;
import com.telletro.biometric.r2fas.uap.logging.AppLog;
import com.telletro.biometric.r2fas.uap.logging.Result;
import com.telletro.biometric.r2fas.uap.util.CommonUtil;
import com.telletro.biometric.r2fas.uap.util.SharedPreferencesHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectLoginAccountActivity extends AppCompatActivity implements ActivityConstant {

    /**
     * Despite the name, the extra under this key holds a whole serializable StartLoginDataReceive;
     * onCreate reads it and takes the account list from it.
     */
    public static final String EXTRAS_IN_LOGIN_ACCOUTNS= "loginAccountList";
    /**
     * Request code given to the TransactionDisplayer; the screen it opens answers through
     * onActivityResult, which forwards the result to the displayer.
     */
    private static final int ACTIVITY_REQUEST_CODE_DAON_TRANSACTION_DISPLAYER = 100;
    /**
     * Latest start-login response, replaced on every reload; each row's click passes it to
     * authenticate together with that row's operation id.
     */
    private StartLoginDataReceive mDataReceive;
    /**
     * Cast to ArrayList wherever an adapter is built, so getLoginAccounts must hand back an
     * ArrayList or the cast throws ClassCastException.
     */
    private List<StartLoginDataReceive.LoginAccountInfo> mLoginAccountList;
    private RecyclerView mRecyclerView;
    private LoginAccountAdapter mAdapter;
    private TextView backText;
    /**
     * True between onResume and onStop; the LOGIN_DONE dialog is only shown while it is true.
     */
    private boolean shouldDialogShow=true;
    /**
     * Null until the second FIDO step begins; onActivityResult forwards results only once this is
     * set.
     */
    private TransactionDisplayer transactionDisplayer;
    /**
     * Looked up only on the quick-login path and in updateLoginAccoutnList, so it is null on the
     * extras path until a reload.
     */
    private ProgressBar mProgressBar;

    /**
     * Runs the whole approval chain for one operation; each stage starts only from the success
     * callback of the stage before, so any failure stops every later stage and ends the activity.
     * Needs stored user data for the FIDO id, or it finishes at once.
     */
    private void authenticate(final Long operationId, final StartLoginDataReceive dataReceive) {
        SharedPreferencesHelper.UserData userData= SharedPreferencesHelper.getUserData(getApplicationContext());
        if (userData==null) {
            finishActivity(getString(R.string.error_msg_text_no_service_user_id),null);
            return;
        }
        // Captured by the later continueLogin callback to supply the same FIDO id to the second
        // FIDO step.
        final SharedPreferencesHelper.UserData finalUserData= userData;

        // First FIDO step, built from the start-login response; on success it yields the payload
        // for continueLogin.
        FidoOperation.doFidoAuthenticationForLogin(operationId, userData.getFidoId(), dataReceive, new FidoOperationCallback<ContinueLoginDataSend>() {
            @Override
            public void operationException(FidoOperationException exception) {
                finishActivity(exception.getLocalizedMessage(),exception);
            }
            @Override
            public void operationDone(final ContinueLoginDataSend dataSend) {

                // The server call runs off the main thread; any exception is kept in a field
                // because only onPostExecute, on the main thread, may finish the activity.
                new AsyncTask<Void,Void, Result<ContinueLoginDataReceive>>(){
                    private Exception e;
                    @Override
                    protected  Result<ContinueLoginDataReceive> doInBackground(Void... voids) {
                        try {
                            ContinueLoginDataReceive continueLoginDataReceive= AuthServiceClient.continueLogin(dataSend);
                            return new Result<ContinueLoginDataReceive>(continueLoginDataReceive);
                        } catch (AuthServiceException | IOException e) {
                            this.e=e;

                            return new Result<ContinueLoginDataReceive>(e);
                        }
                    }

                    @Override
                    protected void onPostExecute(Result<ContinueLoginDataReceive> result) {
                        // Checked first because a failed call still returns a Result, just one
                        // without a value.
                        if (e!=null){
                            finishActivity(e.getLocalizedMessage(),e);

                            return;
                        }
                        // After the exception, null and server-error checks, a blank
                        // getAuthReqHref means nothing is waiting for authentication, so the chain
                        // stops here.
                        if (result == null || result.getValue()==null) {
                            finishActivity(getString(R.string.error_msg_text_receive_data_null,"{null}"),null);

                            return;
                        }
                        if (result.getValue().isError()) {
                            finishActivity(result.getValue().getErrorMessage(),null);

                            return;
                        }
                        if (CommonUtil.isBlank(result.getValue().getAuthReqHref())) {
                            finishActivity(getString(R.string.error_msg_text_no_login_pending_for_auth),null);

                            return;
                        }

                        // Must be stored in the field before the second FIDO step starts, since
                        // that step's screen reports back through onActivityResult, which forwards
                        // only to this field.
                        transactionDisplayer = new TransactionDisplayer(SelectLoginAccountActivity.this, ACTIVITY_REQUEST_CODE_DAON_TRANSACTION_DISPLAYER );
                        // The stored "use_passcode" flag picks the authenticator: true gives
                        // "PIN", false or unset gives "FINGERPRINT".
                        String authenticatorType = SharedPreferencesHelper.loadBoolean("use_passcode", false, SelectLoginAccountActivity.this)? "PIN" : "FINGERPRINT";
                        FidoOperation.doFidoAuthenticationForLogin2(operationId, finalUserData.getFidoId(),
                                result.getValue(), transactionDisplayer, authenticatorType, new FidoOperationCallback<ContinueLogin2DataSend>() {
                                    @Override
                                    public void operationException(FidoOperationException exception) {
                                        // Unlike finishActivity, this returns the FIDO error's own
                                        // code as the result code and only an OUT_EXCEPTION
                                        // wrapping its message, with no OUT_ERROR_MESSAGE extra.
                                        Intent intent = new Intent();
                                        intent.putExtra("OUT_EXCEPTION", new Exception(exception.getErrorMessage()));
                                        setResult(exception.getErrorCode(), intent);
                                        SelectLoginAccountActivity.this.finish();
                                    }
                                    @Override
                                    public void operationDone(ContinueLogin2DataSend continueLoginDataSend2) {
                                        // The stored FCM device token is attached to the payload
                                        // before it goes to continueLogin2.
                                        continueLoginDataSend2.setDeviceToken1(SharedPreferencesHelper.loadFcmDeviceToken(SelectLoginAccountActivity.this));

                                        new AsyncTask<Void, Void, Result<ContinueLogin2DataReceive>>(){
                                            private Exception e;

                                            @Override
                                            protected Result<ContinueLogin2DataReceive> doInBackground(Void... voids) {
                                                try {
                                                    ContinueLogin2DataReceive result=AuthServiceClient.continueLogin2(continueLoginDataSend2);
                                                    return new Result<ContinueLogin2DataReceive>(result);
                                                } catch (AuthServiceException | IOException e) {
                                                    this.e=e;

                                                    return new Result<ContinueLogin2DataReceive>(e);
                                                }
                                            }

                                            @Override
                                            protected void onPostExecute(Result<ContinueLogin2DataReceive> continueLogin2DataReceiveResult) {
                                                // Same order of checks as the first server call:
                                                // stored exception, missing value, then server error
                                                // flag.
                                                if (e!=null){
                                                    finishActivity(e.getLocalizedMessage(),e);

                                                    return;
                                                }
                                                if (continueLogin2DataReceiveResult == null || continueLogin2DataReceiveResult.getValue()==null){
                                                    finishActivity(getString(R.string.error_msg_text_receive_data_null,""),null);

                                                    return;
                                                }

                                                if (continueLogin2DataReceiveResult.getValue().isError()) {
                                                    String errorMessage = continueLogin2DataReceiveResult.getValue().getErrorMessage();
                                                    finishActivity(errorMessage,null);

                                                    return;
                                                }

                                                // Compared case-insensitively; "LOGIN_ERROR" ends
                                                // the activity with an empty message and result code
                                                // 10010 without running the post-authentication
                                                // step.
                                                if (continueLogin2DataReceiveResult.getValue().getResult().equalsIgnoreCase("LOGIN_ERROR")) {
                                                    finishActivity("",null);

                                                    return;
                                                }

                                                // Runs only for results other than LOGIN_ERROR; its
                                                // exception path returns the FIDO error code, like
                                                // the second step's.
                                                FidoOperation.doFidoPostAuthenticationForLogin(continueLogin2DataReceiveResult.getValue(), new FidoOperationCallback<Void>() {
                                                    @Override
                                                    public void operationException(FidoOperationException exception) {
                                                        Intent intent = new Intent();
                                                        intent.putExtra("OUT_EXCEPTION", new Exception(exception.getErrorMessage()));
                                                        setResult(exception.getErrorCode(), intent);
                                                        SelectLoginAccountActivity.this.finish();
                                                    }
                                                    @Override
                                                    public void operationDone(Void aVoid) {
                                                        // Both lock counters go back to 0 after a successful
                                                        // post-authentication, so the next row tap will not
                                                        // show the warning given at a count of 3.
                                                        SharedPreferencesHelper.saveInt("fingerprint_lock_counter", 0, SelectLoginAccountActivity.this);
                                                        SharedPreferencesHelper.saveInt("pin_lock_counter", 0, SelectLoginAccountActivity.this);

                                                        // "LOGIN_DONE" shows a done dialog and
                                                        // "LOGIN_TIMEOUT" a timeout dialog, both reloading
                                                        // the list on OK; any other result shows nothing and
                                                        // leaves the current list on screen.
                                                        if (continueLogin2DataReceiveResult.getValue().getResult().equalsIgnoreCase("LOGIN_DONE")) {
                                                            SimpleMessageDialogFragment myDialog = SimpleMessageDialogFragment.newInstance(getString(R.string.msg_text_login_done), new SimpleMessageDialogFragment.OnClickListener() {

                                                                // The listener is handed over as a Parcelable; these
                                                                // stubs write no fields into the parcel.
                                                                @Override
                                                                public int describeContents() {
                                                                    return 0;
                                                                };
                                                                @Override
                                                                public void writeToParcel(Parcel dest, int flags) {
                                                                }

                                                                public void onButtonOKClick() {
                                                                    // Reloads with leaseIfNull true, so the activity
                                                                    // closes if the fresh response has nothing pending.
                                                                    updateLoginAccoutnList(true);
                                                                }

                                                            });
                                                            // Skipped while the activity is stopped; the list
                                                            // reload then does not happen either, since it is
                                                            // only triggered by this dialog's OK button.
                                                            if (shouldDialogShow) {
                                                                myDialog.show(getFragmentManager(), "simpleMessageDialog");
                                                            }

                                                        } else if (continueLogin2DataReceiveResult.getValue().getResult().equalsIgnoreCase("LOGIN_TIMEOUT")) {
                                                            // The timeout dialog is shown without the
                                                            // shouldDialogShow check used for the done dialog.
                                                            SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_text_loginTimeout), new SimpleMessageDialogFragment.OnClickListener() {

                                                                @Override
                                                                public int describeContents() {
                                                                    return 0;
                                                                };

                                                                @Override
                                                                public void writeToParcel(Parcel dest, int flags) {
                                                                }

                                                                public void onButtonOKClick() {
                                                                    updateLoginAccoutnList(true);
                                                                }
                                                            }).show(getFragmentManager(), "simpleMessageDialog");
                                                        }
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

    /**
     * Chooses between two ways of getting the account list: read from the intent extras, or
     * fetched from the server for the quick-login action. The back button is wired at the end on
     * both paths.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_login_account);

        // Any action other than QUICK_LOGIN_AUTH, including none, takes the extras path, which
        // needs non-null extras holding a StartLoginDataReceive.
        if(!"com.telletro.biometric.r2fas.uap.intent.action.QUICK_LOGIN_AUTH".equals(getIntent().getAction())) {
            mDataReceive = (StartLoginDataReceive) getIntent().getExtras().getSerializable(EXTRAS_IN_LOGIN_ACCOUTNS);
            mLoginAccountList = mDataReceive.getLoginAccounts();
            mRecyclerView = findViewById(R.id.loginAccountLayout);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(layoutManager);
            // The adapter keeps this same list object, so any removal through the adapter also
            // changes mLoginAccountList.
            mAdapter = new LoginAccountAdapter(this, (ArrayList<StartLoginDataReceive.LoginAccountInfo>) mLoginAccountList);
            // Inflated with the RecyclerView as parent to get its layout params but not attached,
            // because the RecyclerView adds header views itself through the adapter.
            View headerView= LayoutInflater.from(this).inflate(R.layout.header_loginoperations,mRecyclerView,false);
            mAdapter.setHeaderView(headerView);
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.setHasFixedSize(true);
        }else {
            // The progress bar shows while the server call runs, and the list stays hidden until a
            // response arrives.
            mProgressBar = findViewById(R.id.login_progressBar);
            mRecyclerView = findViewById(R.id.loginAccountLayout);
            mProgressBar.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            // Without stored user data there is nothing to log in with, so the activity ends
            // before any request; the back button is then never wired.
            if(!SharedPreferencesHelper.hasUserData(this)) {
                finishActivity(getString(R.string.error_msg_text_no_service_user_id),null);
                return;
            }
                // Only the intent's "srvUserId" is sent, so the array has one element; if the
                // extra is missing, that element is null.
                String srvUserId = getIntent().getStringExtra("srvUserId");
                //Use a set to avoid duplicate user ids
                Set<String> allServiceUserIds = new HashSet<String>();
                allServiceUserIds.add(srvUserId);
                final StartLoginDataSend dataSend = new StartLoginDataSend();
                // No JWT is sent with this request.
                dataSend.setJwt(null);
                dataSend.setSrvUserIds(allServiceUserIds.toArray(new String[allServiceUserIds.size()]));
              new AsyncTask<Void, Void, Result<StartLoginDataReceive>>() {

                    private Exception e;

                    @Override
                    protected Result<StartLoginDataReceive> doInBackground(Void... params) {
                        try {
                          StartLoginDataReceive startLoginDataReceive=AuthServiceClient.startLogin(dataSend);

                          return new Result<StartLoginDataReceive>(startLoginDataReceive);
                        } catch (AuthServiceException | IOException e) {
                            this.e = e;

                            return new Result<StartLoginDataReceive>(e);
                        }
                    }
                    @Override
                    protected void onPostExecute(Result<StartLoginDataReceive> startLoginDataReceiveResult) {
                        // Stored exception first, then a missing value, then a server error; each
                        // ends the activity through finishActivity.
                        if(e!=null){
                            finishActivity(e.getLocalizedMessage(),e);

                            return;
                        }
                        if(startLoginDataReceiveResult==null||startLoginDataReceiveResult.getValue()==null){
                            finishActivity(getString(R.string.error_msg_text_receive_data_null,""),null);

                            return;
                        }
                        if (startLoginDataReceiveResult.getValue().isError()) {
                            finishActivity(startLoginDataReceiveResult.getValue().getErrorMessage(),null);

                            return;
                        }

                        // From here on this response replaces any earlier one as the source for
                        // row clicks.
                        mDataReceive=startLoginDataReceiveResult.getValue();
                        mLoginAccountList = mDataReceive.getLoginAccounts();
                        // the adapter is only created below on this path
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        // The list is revealed and the progress bar hidden before the adapter is
                        // built; both happen in the same main-thread callback.
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);
                        mLoginAccountList = mDataReceive.getLoginAccounts();
                        mRecyclerView = findViewById(R.id.loginAccountLayout);
                        // A new layout manager and adapter, with a fresh header, are set on every
                        // successful response on this path.
                        LinearLayoutManager layoutManager = new LinearLayoutManager(SelectLoginAccountActivity.this);
                        mRecyclerView.setLayoutManager(layoutManager);
                        mAdapter = new LoginAccountAdapter(SelectLoginAccountActivity.this, (ArrayList<StartLoginDataReceive.LoginAccountInfo>) mLoginAccountList);
                        View headerView = LayoutInflater.from(SelectLoginAccountActivity.this).inflate(R.layout.header_loginoperations,mRecyclerView,false);
                        mAdapter.setHeaderView(headerView);
                        mRecyclerView.setAdapter(mAdapter);

                    }

                }.execute();

        }

        // Wired on both entry paths; it returns RESULT_CANCELED with no data.
        backText=findViewById(R.id.buttonBack);
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, null);
                finish();

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // the transaction screen answers here, and the displayer hands it on to the FIDO step
        if (transactionDisplayer != null) {
            // Every result, whatever its request code, goes to the displayer once it exists; the
            // activity's own handling is used only before that.
            transactionDisplayer.processActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onStop: dialogs may be shown again once the activity is back in the
        // foreground.
        shouldDialogShow=true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Blocks the LOGIN_DONE dialog while the activity is not visible.
        shouldDialogShow=false;
    }

    /**
     * Fetches the pending operations again, using the stored FIDO id as the service user id, and
     * rebuilds the list with a new adapter. With leaseIfNull true, a response whose
     * getAuthReqHrefSil is blank finishes the activity without setting a result here. Every call
     * in this class passes true.
     */
    protected void updateLoginAccoutnList(final boolean leaseIfNull) {
        // Looked up again because on the extras path mProgressBar was never set in onCreate.
        mProgressBar = findViewById(R.id.login_progressBar);
        mRecyclerView = findViewById(R.id.loginAccountLayout);
        mRecyclerView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        // Checked twice: whether user data exists at all, then whether it can be read; either
        // failure ends with the no-user-id message.
        if (!SharedPreferencesHelper.hasUserData(SelectLoginAccountActivity.this)) {
            finishActivity(getString(R.string.error_msg_text_no_service_user_id),null);

            return;
        }
        SharedPreferencesHelper.UserData userData= SharedPreferencesHelper.getUserData(SelectLoginAccountActivity.this);
        if (userData==null){
            finishActivity(getString(R.string.error_msg_text_no_service_user_id),null);

            return;
        }
        //Use a set to avoid duplicate user ids
        Set<String> allServiceUserIds = new HashSet<String>();
        // Unlike the quick-login start, which sends the intent's srvUserId, this request sends the
        // FIDO id as the only entry.
        allServiceUserIds.add(userData.getFidoId());
        final StartLoginDataSend dataSend = new StartLoginDataSend();
        dataSend.setJwt(null);
        dataSend.setSrvUserIds(allServiceUserIds.toArray(new String[allServiceUserIds.size()]));

        new AsyncTask<Void,Void,StartLoginDataReceive>(){
            private Exception e;
            @Override
            protected StartLoginDataReceive doInBackground(Void... voids) {
                try {
                    // On failure the exception is kept and null is returned, so onPostExecute
                    // checks the exception before the null.
                    return AuthServiceClient.startLogin(dataSend);
                } catch (AuthServiceException | IOException e) {
                    this.e=e;

                }
                return null;
            }
            @Override
            protected void onPostExecute(StartLoginDataReceive dataReceive) {
                if (e!=null){
                    finishActivity(e.getLocalizedMessage(),e);

                    return;
                }
                if (dataReceive==null){
                    finishActivity(getString(R.string.error_msg_text_receive_data_null,""),null);

                    return;
                }
                // With leaseIfNull false, a blank value falls through and the list is rebuilt
                // anyway.
                if (CommonUtil.isBlank(dataReceive.getAuthReqHrefSil())&&leaseIfNull) {
                    finish();

                    return;
                }
                mDataReceive=dataReceive;
                mLoginAccountList = mDataReceive.getLoginAccounts();
                // Replaces the old adapter instead of updating it, and reuses the layout manager
                // already set on mRecyclerView during onCreate.
                mAdapter = new LoginAccountAdapter(SelectLoginAccountActivity.this,(ArrayList<StartLoginDataReceive.LoginAccountInfo>) mLoginAccountList);
                View headerView= LayoutInflater.from(SelectLoginAccountActivity.this).inflate(R.layout.header_loginoperations,mRecyclerView,false);
                mAdapter.setHeaderView(headerView);
                mRecyclerView.setAdapter(mAdapter);
                mRecyclerView.setHasFixedSize(true);
                mRecyclerView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
            }
        }.execute();
    }

    /**
     * Common exit for errors: logs the message, returns it as OUT_ERROR_MESSAGE, and uses result
     * code 10020 when an exception is attached, stored as a Serializable extra, or 10010 when it
     * is not.
     */
    private void finishActivity(String msg, Exception e){
        AppLog.error("UserAuthAppLog",msg);
        Intent intent=new Intent();
        intent.putExtra("OUT_ERROR_MESSAGE",msg);
        if (e!=null){
            intent.putExtra("OUT_EXCEPTION",e);
            setResult(10020, intent);
        }else {
            setResult(10010, intent);
        }
        finish();
    }

    /**
     * Shows one swipeable row per login account below an optional header at adapter position 0, so
     * account i sits at position i+1. Tapping a row starts authenticate, and opening its swipe
     * offers to cancel that login.
     */
    class LoginAccountAdapter extends RecyclerSwipeAdapter<LoginAccountAdapter.ViewHolder> {

        /**
         * View types returned by getItemViewType; onCreateViewHolder uses TYPE_HEADER to hand back
         * the stored header view.
         */
        public static final int TYPE_HEADER = 0;
        public static final int TYPE_NORMAL = 2;

        private ArrayList<StartLoginDataReceive.LoginAccountInfo> mLoginAccounts;
        private View mHeaderView;

        /**
         * Used only to inflate row layouts.
         */
        private Context context;

        /**
         * Keeps the given list itself rather than a copy.
         */
        public LoginAccountAdapter(Context context, ArrayList<StartLoginDataReceive.LoginAccountInfo> users ) {
            this.context = context;
            mLoginAccounts = users;
        }

        public View getHeaderView() {
            return mHeaderView;
        }

        @Override
        public int getItemCount() {
            if (null != mHeaderView) {
                // One extra slot for the header: with 2 accounts the count is 3.
                return mLoginAccounts.size() + 1;
            } else {
                return mLoginAccounts.size();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Without a header every position is a normal row; with one, only position 0 is the
            // header.
            if (null == mHeaderView) {
                return TYPE_NORMAL;
            }
            if (position == 0) {
                return TYPE_HEADER;
            }
            return TYPE_NORMAL;
        }

        public void remove(int position) {
            // Takes an index into the account list, not an adapter position, and notifies nothing,
            // so the caller must update the view itself.
            mLoginAccounts.remove(position);
        }

        /**
         * headerView直接设置
         */
        public void setHeaderView(View headerView) {
            mHeaderView = headerView;
            // Tells the RecyclerView that position 0 is now occupied; every caller in this class
            // sets the header before attaching the adapter.
            notifyItemInserted(0);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // The header holder has no row views, so binding stops before any of them are touched.
            int type = getItemViewType(position);
            if (type == TYPE_HEADER) {
                return;
            }

            if (position < 1) {
                return;
            }
            // The position-1 mapping assumes a header is set, which every caller here does; with
            // position 3 this reads account index 2.
            final StartLoginDataReceive.LoginAccountInfo loginAccount= mLoginAccounts.get(position-1);

            holder.loginAccountName.setText(loginAccount.getSubscriberApplicationUserId());
            holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            // Formats the creation time as zero-padded HH:mm: 9 hours and 5 minutes give "09:05",
            // and 14 and 30 give "14:30".
            String loginTime = (loginAccount.getCreated().getHours() < 10 ? "0" : "") + loginAccount.getCreated().getHours() + ":"
                    + (loginAccount.getCreated().getMinutes() < 10 ? "0" : "") + loginAccount.getCreated().getMinutes();
            holder.loginTime.setText(loginTime);

            // Lets the swipe library's item manager track the open or closed state of the row at
            // this position.
            mItemManger.bind(holder.itemView, position);


            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The flag is set on the first tap and is never cleared in this class, so
                    // later taps on the same entry do nothing.
                    if (!loginAccount.isClicked()) {
                        loginAccount.setClicked(true);
                        // The fingerprint counter is used by default and the PIN counter when
                        // "use_passcode" is true; for example, use_passcode true with
                        // pin_lock_counter 3 shows the warning first.
                        int counter = SharedPreferencesHelper.loadInt("fingerprint_lock_counter", 0, SelectLoginAccountActivity.this);
                        boolean passcode = SharedPreferencesHelper.loadBoolean("use_passcode", false, SelectLoginAccountActivity.this);
                        if (passcode) {
                            counter = SharedPreferencesHelper.loadInt("pin_lock_counter", 0, SelectLoginAccountActivity.this);
                        }
                        // Only a count of exactly 3 shows the warning; authenticate still runs
                        // once OK is pressed, and any other count goes straight to authenticate.
                        if (counter == 3) {
                          SimpleMessageDialogFragment myDialog = SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_text_too_many_failed_warning),
                                  new SimpleMessageDialogFragment.OnClickListener() {

                            @Override
                            public int describeContents() {
                                return 0;
                            }

                            @Override
                            public void writeToParcel(Parcel dest, int flags) {
                            }

                            public void onButtonOKClick() {
                                authenticate(loginAccount.getOperationId(),mDataReceive);
                            }
                        });
                            myDialog.show(getFragmentManager(), "simpleMessageDialog");
                        } else {
                            authenticate(loginAccount.getOperationId(),mDataReceive);

                        }

                    }
                }
            });

            // 设置左右滑动时触发
            holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onOpen(SwipeLayout layout) {
                  // Opening a row's swipe asks whether to cancel that pending login; the swipe is
                  // closed again whichever button is pressed.
                  final YesNoDialogFragment myDialog = YesNoDialogFragment. newInstance(getString(R.string.selectLoginAccount__msg__cancel_lagin), new YesNoDialogFragment.OnClickListener() {
                        @Override
                        public int describeContents() {
                            return 0;
                        }

                        @Override
                        public void writeToParcel(Parcel dest, int flags) {

                        }

                        @Override
                        public void onButtonYesClick() {
                            CancelLoginDataSend dataSend=new CancelLoginDataSend();
                            // Closes the swipe before the request, so the row is back in place
                            // while the cancel call runs.
                            layout.close();
                            dataSend.setFidoId(SharedPreferencesHelper.getUserData(SelectLoginAccountActivity.this).getFidoId());
                            // The server takes the operation id as a string.
                            dataSend.setOperationId(String.valueOf(loginAccount.getOperationId()));
                            new AsyncTask<Void,Void,CancelLoginDataReceive>(){
                                private Exception e;
                                @Override
                                protected CancelLoginDataReceive doInBackground(Void... voids) {
                                    try {
                                       return AuthServiceClient.cancelLoginAuth(dataSend);
                                    } catch (AuthServiceException | IOException e) {
                                        this.e=e;

                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(CancelLoginDataReceive dataReceive) {
                                    if (e!=null){
                                        finishActivity(e.getLocalizedMessage(),e);

                                        return;
                                    }
                                    if (dataReceive==null){
                                        finishActivity(getString(R.string.error_msg_text_receive_data_null,"{null}"),null);

                                        return;
                                    }
                                    // A success code shows the canceled message; both this branch
                                    // and the error branch reload the list when OK is pressed, and
                                    // the reload may close the activity.
                                    if (dataReceive.getResultCode() == CancelLoginDataReceive.RESULT_OK.getResultCode()) {
                                        SimpleMessageDialogFragment.newInstance(getString(R.string.selectLoginAccount__msg__login_canceled), new SimpleMessageDialogFragment.OnClickListener() {

                                            @Override
                                            public int describeContents() {
                                                return 0;
                                            }

                                            @Override
                                            public void writeToParcel(Parcel dest, int flags) {
                                            }

                                            public void onButtonOKClick() {
                                                updateLoginAccoutnList(true);
                                            }
                                        }).show(getFragmentManager(), "simpleMessageDialog");
                                    } else {
                                        // Starts from the UNKNOW_ERROR message; codes 3, 4 and 5
                                        // swap in their own strings, and any other code keeps the
                                        // default.
                                        String errorMsg = CancelLoginDataReceive.UNKNOW_ERROR.getResultMessage();
                                        switch (dataReceive.getResultCode()) {
                                            case 3:
                                                errorMsg = getString(R.string.selectLoginAccount__msg__operation_timeOut);
                                                break;
                                            case 4:
                                                errorMsg = getString(R.string.selectLoginAccount__msg__operation_Authed);
                                                break;
                                            case 5:
                                                errorMsg = getString(R.string.selectLoginAccount__msg__login_canceled);
                                                break;
                                            default:
                                                break;
                                        }

                                        SimpleMessageDialogFragment.newInstance(errorMsg, new SimpleMessageDialogFragment.OnClickListener() {
                                            @Override
                                            public int describeContents() {
                                                return 0;
                                            }

                                            @Override
                                            public void writeToParcel(Parcel dest, int flags) {
                                            }

                                            public void onButtonOKClick() {
                                                updateLoginAccoutnList(true);
                                            }
                                        }).show(getFragmentManager(), "simpleMessageDialog");

                                    }

                                }
                            }.execute();
                        }

                        @Override
                        public void onButtonNoClick() {
                            // Declining only closes the swipe; no request is sent.
                            layout.close();
                        }
                    });
                    myDialog.show(getFragmentManager(), "yesNoDialog");


                }
            });

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The header holder wraps the stored header view directly and leaves all its row
            // fields null.
            if (null != mHeaderView && viewType == TYPE_HEADER) {
                return new ViewHolder(mHeaderView);
            }

            // Row views are looked up once here and cached in the holder for reuse in
            // onBindViewHolder.
            View view = LayoutInflater.from(context).inflate(R.layout.item_login_padding, parent, false);

            ViewHolder holder = new ViewHolder(view);
            holder.loginAccountName = view.findViewById(R.id.loginName);
            holder.loginTime = view.findViewById(R.id.loginTime);
            holder.baseline = view.findViewById(R.id.baseline);
            holder.view=view.findViewById(R.id.layoutView);
            holder.swipeLayout = view.findViewById(R.id.swipe);
            return holder;
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Every row uses the same swipe view id, which the swipe library needs to find the
            // SwipeLayout in each item.
            return R.id.swipe;
        }

        /**
         * The public fields are filled by onCreateViewHolder for normal rows and remain null in
         * the header holder.
         */
        class ViewHolder extends RecyclerView.ViewHolder{
            public TextView loginAccountName;
            public TextView loginTime;
            public View baseline;
            public ConstraintLayout view;
            public SwipeLayout swipeLayout;

            public ViewHolder(View itemView) {
                super(itemView);

            }
        }
    }

}

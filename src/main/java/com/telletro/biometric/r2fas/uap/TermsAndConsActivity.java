/*
 * Shows terms and conditions fetched from the auth service in a WebView, choosing the text by
 * locale code. The "enter_type" extra selects the mode. The main page is read-only, with the
 * checkbox, next button and border line hidden. The registration mode enables the agreement
 * checkbox once the text loads; ticking it enables a button that opens RegistrationActivity.
 * Registration's result is passed straight through to this activity's caller. Cancel and back
 * return result 3, and fetch errors return 10010 or 10020.
 */
package com.telletro.biometric.r2fas.uap;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.telletro.biometric.r2fas.uap.authservice.AuthServiceClient;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceException;
import com.telletro.biometric.r2fas.uap.authservice.GetTAndCDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.GetTAndCDataSend;
import com.telletro.biometric.r2fas.uap.logging.AppLog;
import com.telletro.biometric.r2fas.uap.logging.Result;
import com.telletro.biometric.r2fas.uap.util.CommonUtil;
import com.telletro.biometric.r2fas.uap.util.ServiceKeyUtil;

import java.io.IOException;

public class TermsAndConsActivity extends AppCompatActivity implements ActivityConstant {

    /**
     * Matched in onActivityResult to forward only the registration screen's result.
     */
    private static final int ACTIVITY_REQUEST_CODE_REGISTRATION = 200;
    public static final String EXTRA_IN_ENTER_TYPE = "enter_type";
    public static final String EXTRA_VALUE_MAIN = "mainpage";
    public static final String EXTRA_VALUE_REGISTRATION = "registration";
    private String entry_type = EXTRA_VALUE_MAIN;
    private CheckBox agreementCheckBox;

    Boolean srcollToEnd = false;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private View borderLine;

    /**
     * Always finishes. The message goes under OUT_ERROR_MESSAGE. Result 10020 is used when an
     * exception is given, also stored under OUT_EXCEPTION, and 10010 otherwise.
     */
    private void finishActivity(String errMsg, Exception exception) {

        AppLog.error("UserAuthAppLog", errMsg);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("OUT_ERROR_MESSAGE", errMsg);

        if (exception != null) {
            returnIntent.putExtra("OUT_EXCEPTION", exception);
            this.setResult(10020, returnIntent);
        } else {
            this.setResult(10010, returnIntent);
        }
        this.finish();

    }

    public void doCancel(View view) {
        // Result 3 with no data, the same as pressing back.
        this.setResult(3, null);
        TermsAndConsActivity.this.finish();
    }

    /**
     * time is the attempt number, and onCreate passes 1. Only thrown exceptions are retried; error
     * replies fail straight away.
     */
    public void getTCMesssage(final GetTAndCDataSend dataSend, final int time) {
        final int timeOut = time;
        new AsyncTask<Void, Void, Result<GetTAndCDataReceive>>() {
            private Exception exception;

            protected Result<GetTAndCDataReceive> doInBackground(Void... params) {
                Result<GetTAndCDataReceive> result;
                try {
                    GetTAndCDataReceive data = AuthServiceClient.getTndC(dataSend);
                    result = new Result<GetTAndCDataReceive>(data);
                } catch (AuthServiceException | IOException e) {
                    this.exception = e;
                    result = new Result<GetTAndCDataReceive>(e);
                }
                return result;
            }

            protected void onPostExecute(Result<GetTAndCDataReceive> result) {
                if (this.exception != null) {
                    // Example: attempt 1 throws, so attempt 2 starts. If attempt 2 throws too, the
                    // activity finishes with the exception and result 10020.
                    if (timeOut != 1) {
                        TermsAndConsActivity.this.finishActivity(this.exception.getLocalizedMessage(), this.exception);
                    } else {
                        // retry once before giving up
                        getTCMesssage(dataSend, timeOut + 1);
                    }
                } else if (result == null || result.getValue() == null) {
                    TermsAndConsActivity.this.finishActivity(TermsAndConsActivity.this.getString(R.string.error_msg_text_receive_data_null, new Object[]{"{null}"}), null);
                } else if (result.getValue().isError()) {
                    // this.exception is null on this path, so the result is 10010.
                    TermsAndConsActivity.this.finishActivity(result.getValue().getErrorMessage(), this.exception);
                } else {
                    // "SC" selects getTc_cn, "TC" selects getTc_tw, and any other code selects
                    // getTc_en. The text is used only if it is non-null.
                    String localCode = CommonUtil.getCurrentLocaleCode(TermsAndConsActivity.this);
                    AppLog.info("UserAuthAppLog", "local code : " + localCode);
                    // hide the loading spinner
                    mProgressBar.setVisibility(View.GONE);
                    // The HTML goes in as it is, in UTF-8; loadData would read '#' and '%' in it as
                    // URL syntax.
                    if (localCode.equals("SC")) {
                        if (result.getValue().getTc_cn() != null) {
                            AppLog.info("UserAuthAppLog", "selected SC");
                            // Clearing the cache with true also removes cached disk files before
                            // the new HTML is loaded.
                            mWebView.clearCache(true);
                            mWebView.loadDataWithBaseURL(null, result.getValue().getTc_cn(), "text/html", "UTF-8", null);
                        }
                    } else if (localCode.equals("TC")) {
                        if (result.getValue().getTc_tw() != null) {
                            AppLog.info("UserAuthAppLog", "selected TC");
                            mWebView.clearCache(true);
                            mWebView.loadDataWithBaseURL(null, result.getValue().getTc_tw(), "text/html", "UTF-8", null);
                        }
                    } else if (result.getValue().getTc_en() != null) {
                        AppLog.info("UserAuthAppLog", "selected EN");
                        mWebView.clearCache(true);
                        mWebView.loadDataWithBaseURL(null, result.getValue().getTc_en(), "text/html", "UTF-8", null);
                    }
                    // enable check box
                    agreementCheckBox.setEnabled(true);
                    // The WebView is shown and the checkbox enabled even when the chosen text was
                    // null and nothing was loaded.
                    mWebView.setVisibility(View.VISIBLE);
                }
            }
        }.execute(new Void[0]);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.info("TempAndCon ", "resultCode" + resultCode);
        // Passes registration's result code and data to this activity's caller, then closes.
        if (requestCode == ACTIVITY_REQUEST_CODE_REGISTRATION) {
            AppLog.info("TempAndCon ", "resultCode" + resultCode);
            this.setResult(resultCode, data);
            TermsAndConsActivity.this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        this.setResult(3, null);
        TermsAndConsActivity.this.finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_term_of_conduct);

        // create the web view and set default setting.
        mWebView = findViewById(R.id.termAndConView);
        mWebView.setVisibility(View.GONE);
        // create the spinner as default .
        mProgressBar = findViewById(R.id.intro_progress);
        mProgressBar.setVisibility(View.VISIBLE);

        // Setup and the fetch run only when the intent has extras. Without them the spinner stays
        // and no terms are requested.
        if (getIntent().getExtras() != null) {
            entry_type = getIntent().getStringExtra(EXTRA_IN_ENTER_TYPE);
            final Button nextButton = findViewById(R.id.buttonVerifyAccount);
            agreementCheckBox = findViewById(R.id.agreementCheck);
            // The main page is read-only, so the agreement controls and the divider are hidden.
            if (entry_type.equals(EXTRA_VALUE_MAIN)) {
                agreementCheckBox.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                borderLine = findViewById(R.id.borderLine);
                borderLine.setVisibility(View.GONE);
            } else if (entry_type.equals(EXTRA_VALUE_REGISTRATION)) {
                // The next button starts disabled, and from then on the checkbox listener keeps it
                // in step with the checked state.
                nextButton.setEnabled(false);
                nextButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TermsAndConsActivity.this, RegistrationActivity.class);
                        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_REGISTRATION);
                    }
                });

                agreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            nextButton.setEnabled(true);
                        } else {
                            nextButton.setEnabled(false);
                        }
                    }
                });
                // Stays disabled until getTCMesssage loads the terms and enables it.
                agreementCheckBox.setEnabled(false);//disable the select for listener.
            }

            // The first attempt passes 1, which allows one retry after an exception.
            getTCMesssage(new GetTAndCDataSend(ServiceKeyUtil.getSubscriberId(this)), 1);

        }
    }
}

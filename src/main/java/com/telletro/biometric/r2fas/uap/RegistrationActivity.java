/*
 * Collects an account number, a partial document id and either a name or a birthday, and sends
 * them to the auth service on a background task. On a success result it hands the user to the SMS
 * OTP screen. onCreate picks the mode from AppConfig's regByBirth flag and binds the views.
 * doVerifyAccount validates the input, builds the request and runs an AsyncTask whose
 * onPostExecute maps each result code to a dialog, a form reset or finishing with an error. The
 * birthday string is shared state: onDateSet writes it, and validation and the request read it.
 * The OTP screen's result is passed straight back to this activity's caller through
 * onActivityResult.
 */
package com.telletro.biometric.r2fas.uap;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.telletro.biometric.r2fas.uap.authservice.AuthServiceClient;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceException;
import com.telletro.biometric.r2fas.uap.authservice.VerifyUserDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.VerifyUserDataSend;
import com.telletro.biometric.r2fas.uap.logging.AppConfig;
import com.telletro.biometric.r2fas.uap.logging.AppLog;
import com.telletro.biometric.r2fas.uap.logging.Result;
import com.telletro.biometric.r2fas.uap.fragment.SimpleMessageDialogFragment;
import com.telletro.biometric.r2fas.uap.util.CommonUtil;
import com.telletro.biometric.r2fas.uap.util.ServiceKeyUtil;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;

/**
 * Implements OnDateSetListener so that the spinner dialog built in showDate calls back into
 * onDateSet on this activity.
 */
public class RegistrationActivity extends AppCompatActivity implements ActivityConstant, DatePickerDialog.OnDateSetListener {
    /**
     * Ties the startActivityForResult call for the OTP screen to its branch in onActivityResult.
     */
    private static final int ACTIVITY_REQUEST_CODE_REGISTRATION_SMS_OTP = 100;
    private TextView birthdayLabel,birthdayDesc,nameDesc,namelabel,birthdayTV;
    private View birthdaydiv;
    private EditText editTextACNO;
    private EditText editTextName;
    private EditText editTextHKID;
    private ProgressBar progressBar;
    private ConstraintLayout viewLayout;
    /**
     * Stays "" in regByBirth mode, because only the other branch of doVerifyAccount reads
     * editTextName.
     */
    String name = "";
    /**
     * Holds yyyyMMdd digits built by onDateSet and is empty until a date is picked, which
     * isEmptyInput treats as missing in regByBirth mode.
     */
    String birthday = "";
    String formatedDate = "";

    private int currentYear, currentDay, currentMonth;

    /**
     * Logs the message, sets a result and finishes. The two result codes separate failures that
     * carry an exception, which goes into the intent as a Serializable extra, from plain error
     * messages.
     */
    private void finishActivity(String message, Exception exception) {
        AppLog.error("UserAuthAppLog", message);
        Intent output = new Intent();
        output.putExtra("OUT_ERROR_MESSAGE", message);
        if (exception != null) {
            output.putExtra("OUT_EXCEPTION", exception);
            this.setResult(10020, output);
        } else {
            this.setResult(10010, output);
        }
        this.finish();
    }

    /**
     * Restores the form and clears the typed fields and the birthday so the next attempt starts
     * empty; the name string field is not cleared but is read again on the next verify in name
     * mode.
     */
    private void resetInput() {
        viewLayout.setVisibility(View.VISIBLE);
        editTextACNO.setText("");
        editTextHKID.setText("");
        editTextName.setText("");
        birthdayTV.setText("");
        birthday = "";
        editTextACNO.requestFocus();
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Opens the picker at 18 years before today. The current-date fields are set only in regByBirth
     * mode; otherwise they stay 0.
     */
    public void chooseBirthDate(View view){
        showDate(currentYear - 18, currentMonth, currentDay, R.style.DatePickerSpinner);
    }

    public void doCancel(View view) {
        this.setResult(3);
        this.finish();
    }

    /**
     * Hides the form and shows progress until a result arrives. Every early return must restore
     * both views. RegByBirth mode checks and sends the birthday; otherwise it checks and sends the
     * name.
     */
    public void doVerifyAccount(View view) {
        viewLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // Views are fetched again here by the same ids used in onCreate, replacing the references
        // stored there.
        editTextACNO = findViewById(R.id.editTextACNO);
        // The account number is uppercased and trimmed, while the document id is read untrimmed
        // and only uppercased when it is sent.
        final String accountNumber = editTextACNO.getText().toString().toUpperCase().trim();
        editTextHKID = findViewById(R.id.editTextHKID);
        final String hkid = editTextHKID.getText().toString();
        // In regByBirth mode name is not read, so it keeps its "" value and isEmptyInput skips it.
        if(AppConfig.getInstance().regByBirth){
            birthdaydiv = findViewById(R.id.birthdaydivder);
        }else{
            editTextName = findViewById(R.id.editTextName);
            name = editTextName.getText().toString();
        }


        // On missing input no request is sent, so the dialog is shown and both views are restored
        // before returning.
        if (this.isEmptyInput(accountNumber,name,hkid,birthday)) {
            SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_text_no_username_or_password))
                    .show(getFragmentManager(), "simpleMessageDialog");
            viewLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            return;
        }
        final VerifyUserDataSend sentParams = new VerifyUserDataSend();
        sentParams.setSubscriberId(ServiceKeyUtil.getSubscriberId(getApplicationContext()));
        sentParams.setAccountNo(accountNumber.toUpperCase());
        if(AppConfig.getInstance().regByBirth){
            sentParams.setBirth(birthday);
        }else {
            sentParams.setName(name.toUpperCase().trim());
        }
        sentParams.setPartialDocId(hkid.toUpperCase());
        // Exactly zh_CN gives SC. Locale.TRADITIONAL_CHINESE and Locale.TAIWAN are both zh_TW, and
        // the display-language check matches any other Chinese locale, so zh_HK also gives TC.
        // Everything else gives EN.
        Locale locale = getBaseContext().getResources().getConfiguration().locale;
        if(locale.equals(Locale.SIMPLIFIED_CHINESE)){
            sentParams.setLang("SC");
        }else if(locale.equals(Locale.TRADITIONAL_CHINESE)
                ||locale.equals(Locale.TAIWAN)
                ||locale.getDisplayLanguage().equals(Locale.TRADITIONAL_CHINESE.getDisplayLanguage())
                ){
            sentParams.setLang("TC");
        }else{
            sentParams.setLang("EN");
        }
        sentParams.setOtpType("SMS_OTP");
        sentParams.setValidSec(120);
        // doInBackground makes the network call off the UI thread and onPostExecute runs on the UI
        // thread; the exception field carries a failure from one to the other.
        new AsyncTask<Void, Void, Result<VerifyUserDataReceive>>() {
            private Exception exception;

            @Override
            protected Result<VerifyUserDataReceive> doInBackground(Void... voids) {
                try {
                    VerifyUserDataReceive receiveData = AuthServiceClient.verifyUser(sentParams, RegistrationActivity.this);
                    return new Result<>(receiveData);
                } catch (AuthServiceException | IOException e) {
                    this.exception = e;
                    return new Result<VerifyUserDataReceive>(e);
                }
            }

            @Override
            protected void onPostExecute(Result<VerifyUserDataReceive> verifyUserDataReceiveResult) {
                if (this.exception != null) {
                    finishActivity(exception.getLocalizedMessage(), this.exception);
                    return;
                }
                // A missing Result or missing payload finishes with a generic message that has a
                // placeholder filled in, and no exception extra.
                if (verifyUserDataReceiveResult == null || verifyUserDataReceiveResult.getValue() == null) {
                    String message = getString(R.string.error_msg_text_receive_data_null, "{null}");
                    finishActivity(message, null);
                    return;
                }
                // Error
                if (verifyUserDataReceiveResult.getValue().isError()) {
                    finishActivity(verifyUserDataReceiveResult.getValue().getErrorMessage(), null);
                    return;
                }


                // Codes -7 and -3 finish with an error, and since finish follows, their resetInput
                // calls have no lasting effect. Codes -1, -2, -8 and -9 and any unlisted code, 100
                // included, reset the form and show a dialog, leaving the user on this screen.
                // Codes 0 and 1 proceed. Placing default mid-switch does not change matching; it
                // still catches only values that no case matches.
                switch (verifyUserDataReceiveResult.getValue().getResult()) {
                    case -7:
                        resetInput();
                        finishActivity(getString(R.string.error_msg_maxdevicereach), null);
                        break;
                    case -3:
                        resetInput();
                        finishActivity(getString(R.string.error_msg_serviceprovider), null);
                        break;
                    case -1:
                        resetInput();
                        SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_accountnotfound))
                                .show(getFragmentManager(), "simpleMessageDialog");
                        break;
                    case 100:
                    default:
                        resetInput();
                        SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_accountnotfound))
                                .show(getFragmentManager(), "simpleMessageDialog");
                        break;
                    case -2:
                        resetInput();
                        SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_phoneno))
                                .show(getFragmentManager(), "simpleMessageDialog");
                        break;
                    case 0:
                    // Success hands off to the OTP screen. Name and hkid go as typed, not in the
                    // uppercased form sent to the server. In regByBirth mode name stays "".
                    case 1:
                        Intent intent = new Intent(RegistrationActivity.this, RegistrationSmsOtpActivity.class);
                        intent.putExtra("IN_USERNAME", name);
                        intent.putExtra("IN_PARTIALDOC", hkid);
                        intent.putExtra("IN_ACCOUNTNUM", accountNumber);
                        // The contact list is attached only when it is non-null and non-empty, so
                        // the OTP screen gets no IN_ACCOUNTLIST extra otherwise.
                        if (verifyUserDataReceiveResult.getValue().getContactList() != null && verifyUserDataReceiveResult.getValue().getContactList().size() > 0) {
                            intent.putExtra("IN_ACCOUNTLIST", (Serializable) verifyUserDataReceiveResult.getValue().getContactList());
                        }
                        // The birthday extra is present only in regByBirth mode, matching what was
                        // sent to the server.
                        if(AppConfig.getInstance().regByBirth){
                            intent.putExtra("IN_BIRTHDAY", birthday);
                        }
                        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_REGISTRATION_SMS_OTP);
                        // The form is restored without clearing the inputs; once the OTP screen
                        // returns, onActivityResult finishes this activity whatever the result.
                        viewLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        break;
                    case -8:
                        resetInput();
                        SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_birthday_incorrect))
                                .show(getFragmentManager(), "simpleMessageDialog");
                        break;
                    case -9:
                        resetInput();
                        SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_hkid_incorrect))
                                .show(getFragmentManager(), "simpleMessageDialog");
                        break;
                }
            }

        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.info("reg ", "resultCode" + resultCode);
        // The OTP screen's result code and data are copied unchanged to this activity's caller
        // before finishing, so the caller sees the final outcome of the whole flow.
        switch (requestCode) {
            case ACTIVITY_REQUEST_CODE_REGISTRATION_SMS_OTP:
                setResult(resultCode, data);
                finish();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    public void onBackPressed() {
        // Uses the same result code as doCancel, with no data intent.
        this.setResult(3, null);
        this.finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        this.editTextACNO = findViewById(R.id.editTextACNO);
        this.editTextName = findViewById(R.id.editTextName);
        this.editTextHKID = findViewById(R.id.editTextHKID);
        progressBar = findViewById(R.id.intro_progress);
        birthdaydiv = findViewById(R.id.birthdaydivder);
        birthdayLabel = findViewById(R.id.birthdayLabel);
        viewLayout = findViewById(R.id.viewLayout);
        nameDesc = findViewById(R.id.nameDesc);
        namelabel = findViewById(R.id.namelabel);
        birthdayDesc = findViewById(R.id.birthdayDesc);
        birthdayTV = findViewById(R.id.birthday);

        // Enter on the document id field triggers verification on key release only, so one press
        // sends one request. Returning false leaves the key event unconsumed.
        this.editTextHKID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    doVerifyAccount(editTextHKID);
                }
                return false;
            }
        });
        // RegByBirth mode swaps the name entry for the birthday entry. Today's date is captured once
        // here and not refreshed while the screen stays open.
        if(AppConfig.getInstance().regByBirth){
            this.birthdaydiv.setVisibility(View.VISIBLE);
            this.birthdayLabel.setVisibility(View.VISIBLE);
            this.birthdayDesc.setVisibility(View.VISIBLE);
            this.nameDesc.setVisibility(View.GONE);
            this.namelabel.setVisibility(View.GONE);
            this.editTextName.setVisibility(View.GONE);

            currentYear = CommonUtil.getCurrentYear();
            currentDay = CommonUtil.getCurrentDay();
            currentMonth = CommonUtil.getCurrentMonth();
            birthdayTV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The mode decides the required set: account, document id and birthday in regByBirth mode;
     * otherwise account, name and document id. The parameters shadow the fields of the same names.
     */
    private boolean isEmptyInput(String accountNumber,String name, String hkid,String birthday) {
        if(AppConfig.getInstance().regByBirth){
            return CommonUtil.isBlank(accountNumber)  || CommonUtil.isBlank(hkid) || CommonUtil.isBlank(birthday);
        }
        return CommonUtil.isBlank(accountNumber) || CommonUtil.isBlank(name) || CommonUtil.isBlank(hkid);

    }


    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The increment treats the callback month as zero-based. For example, year 1990, month
        // index 2 and day 5 become monthOfYear 3, and with zero padding birthday becomes
        // "19900305".
        monthOfYear++;
        StringBuilder sb = new StringBuilder(8);
        sb.append(year);
        if (monthOfYear < 10) {
            sb.append("0");
        }
        sb.append(monthOfYear);
        if (dayOfMonth < 10) {
            sb.append("0");
        }
        sb.append(dayOfMonth);
        this.birthday = sb.toString();
        // The local variable shadows the field and is copied into it, then shown in the birthday
        // text view.
        String formatedDate = CommonUtil.getformatedDate(year, monthOfYear, dayOfMonth);
        this.formatedDate = formatedDate;
        this.birthdayTV.setText(formatedDate);
    }


    /**
     * Opens the spinner dialog at the given date, capped at the date captured in onCreate so that
     * no later date can be chosen; this activity is the callback.
     */
    void showDate(int year, int monthOfYear, int dayOfMonth, int spinnerTheme) {
        new SpinnerDatePickerDialogBuilder()
                .context(this)
                .callback(this)
                .spinnerTheme(spinnerTheme)
                .defaultDate(year, monthOfYear, dayOfMonth)
                .maxDate(currentYear, currentMonth, currentDay)
                .build().show();
    }

}

/*
 * Collects a six-digit SMS one-time password on an on-screen keypad and passes its hash to
 * RegistrationQrCodeActivity. Digit buttons fill smsOtp through doKeyPadX, with currentDigit as
 * the shared cursor that also sets the Delete/Cancel label and the OK button; filling the sixth
 * slot calls doVerifySmsOtp. The resend button, locked for sixty seconds by smsTimerControl, calls
 * doUpdateSMS, which asks AuthServiceClient for a new code off the main thread. onActivityResult
 * either returns the QR step's result to the caller or, for a wrong OTP and some errors, shows a
 * dialog and restores the keypad for another try.
 */
package com.telletro.biometric.r2fas.uap;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.telletro.biometric.r2fas.uap.authservice.AuthServiceClient;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceException;
import com.telletro.biometric.r2fas.uap.authservice.ContactList;
import com.telletro.biometric.r2fas.uap.authservice.SendOTPDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.SendOTPDataSend;
import com.telletro.biometric.r2fas.uap.logging.AppConfig;
import com.telletro.biometric.r2fas.uap.logging.AppLog;
import com.telletro.biometric.r2fas.uap.logging.Result;
import com.telletro.biometric.r2fas.uap.fragment.SimpleMessageDialogFragment;
import com.telletro.biometric.r2fas.uap.util.CommonUtil;
import com.telletro.biometric.r2fas.uap.util.ServiceKeyUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class RegistrationSmsOtpActivity extends AppCompatActivity {
    /**
     * Request code that onActivityResult matches to recognise the result of
     * RegistrationQrCodeActivity.
     */
    private static final int ACTIVITY_REQUEST_CODE_REGISTRATION_QR_CODE = 100;
    private List<ContactList> contactList;
    private TextView nameListTV;
    /**
     * Characters for keypad offsets 0 to 9; doKeyPadX indexes it with the offset its caller
     * passes.
     */
    private char[] keyPadDigits;
    /**
     * Six-slot OTP buffer where '_' marks an empty slot; the masked display counts only the
     * non-'_' characters.
     */
    private char[] smsOtp;
    /**
     * Index of the next slot to fill, from 0 to 6; 6 means every slot is filled and verification
     * may run.
     */
    private int currentDigit;

    /**
     * Filled from the intent only when AppConfig's regByBirth is set, and forwarded to the QR step
     * only then.
     */
    String birthday = "";
    /**
     * Intent extra keys read by this activity; the same string values are written literally when
     * launching the QR step, so values pass through under the same names.
     */
    public static final String INTENT_EXTRAS_IN_PARAM_PARTIALDOC = "IN_PARTIALDOC";
    public static final String INTENT_EXTRAS_IN_PARAM_USERNAME = "IN_USERNAME";
    public static final String INTENT_EXTRAS_IN_PARAM_ACCOUNTNUM = "IN_ACCOUNTNUM";
    public static final String INTENT_EXTRAS_IN_PARAM_ACCOUNTLIST = "IN_ACCOUNTLIST";
    public static final String INTENT_EXTRAS_IN_PARAM_BIRTHDAY="IN_BIRTHDAY";

    /**
     * Allocates a fresh buffer rather than clearing in place, then resets the cursor; used after a
     * wrong OTP so the user types again from the first slot.
     */
    private void clearPad() {
        smsOtp = new char[6];
        Arrays.fill(smsOtp, '_');
        currentDigit = 0;
        updateSmsOtpDisplay();
    }

    private void doKeyPadX(View v, int offset) {
        // The guard keeps the write inside the six slots; nextDigit then advances the cursor.
        if (currentDigit <= 5) {
            smsOtp[currentDigit] = keyPadDigits[offset];
        }
        updateSmsOtpDisplay();
        nextDigit();
        // E.g. with slots 0 to 4 filled, a sixth key writes slot 5, nextDigit moves the cursor to
        // 6 and verification starts without pressing OK.
        if (currentDigit == smsOtp.length) {
            doVerifySmsOtp(v);
        }
    }
    /**
     * Finish activity after error.
     *
     */
    private void finishActivity(String errorMessage, Exception exception) {
        // Returns result 10020 with the exception attached when one is given, otherwise 10010; the
        // message always goes under OUT_ERROR_MESSAGE, then the screen closes.
        AppLog.error("UserAuthAppLog", errorMessage);

        // result registration
        Intent intent = new Intent();
        intent.putExtra("OUT_ERROR_MESSAGE", errorMessage);
        if (exception != null) {
            intent.putExtra("OUT_EXCEPTION", exception);
            setResult(10020, intent);
        } else {
            setResult(10010, intent);
        }
        finish();
    }

    /**
     * Strips the '_' placeholders and returns one bullet per remaining character, so the field
     * shows how many digits were typed but not which; e.g. "12____" becomes two bullets. Null
     * gives an empty string.
     */
    private String getmaskedSMS(String smsCode) {
        String maskedSMSCode = "";

        if (smsCode == null)
            return maskedSMSCode;

        smsCode = smsCode.replace("_", "");

        for (int i = 0; i < smsCode.length(); i++) {
            maskedSMSCode += "•";
        }
        return maskedSMSCode;
    }

    /**
     * Moves the cursor forward, never past 6. Leaving slot 0 relabels the Delete button from
     * cancel to delete, and reaching 6 enables OK.
     */
    private void nextDigit() {
        if (6 > currentDigit) {
            if (currentDigit == 0) {
                TextView textView = (Button) findViewById(R.id.buttonKeyPadDelete);
                textView.setText(getString(R.string.button_text_keypad_del));
            }
            currentDigit++;
            if (currentDigit > 5) {
                Button buttonKeyPadOk = findViewById(R.id.buttonKeyPadOk);
                buttonKeyPadOk.setEnabled(true);
            }
        }
    }

    /**
     * Mirror of nextDigit: stepping back from 6 disables OK, and returning to 0 relabels the
     * button to cancel, which doDelete then treats as leaving the screen.
     */
    private void previousDigit() {
        if (currentDigit > 0) {
            if (currentDigit > 5) {
                Button buttonKeyPadOk = findViewById(R.id.buttonKeyPadOk);
                buttonKeyPadOk.setEnabled(false);
            }
            currentDigit--;
            if (currentDigit == 0) {
                TextView textView = findViewById(R.id.buttonKeyPadDelete);
                textView.setText(getString(R.string.cancel));
            }
        }
    }

    private void setupMultOTP() {
        // Writes each contact from the account-list extra, one per line, into nameListTV; with no
        // list the view is not touched.
        contactList = (List<ContactList>) getIntent().getExtras().getSerializable(INTENT_EXTRAS_IN_PARAM_ACCOUNTLIST);
        nameListTV = findViewById(R.id.nameListTV);
        String contactName = "";
        if (contactList != null) {
            for (ContactList contact : contactList) {
                contactName += contact.getContact() + "\n";

            }
            nameListTV.setText(contactName);
        }
    }

    private void updateSmsOtpDisplay() {
        // Rebuilds the masked text from the whole buffer, so it has to run after every change to
        // smsOtp.
        EditText editTextSmsOtp = findViewById(R.id.edtextViewSmsOtp);
        String maskedSMS = getmaskedSMS(String.valueOf(smsOtp));
        editTextSmsOtp.setText(maskedSMS);
    }

    /**
     * With an empty pad the button acts as Cancel and ends the activity with result 3, the code
     * onBackPressed also uses; otherwise the cursor steps back and the slot it now points at is
     * blanked, e.g. cursor 3 goes to 2 and slot 2 becomes '_'.
     */
    public void doDelete(View view) {
        if (currentDigit == 0) {
            setResult(3);
            finish();
        } else {
            previousDigit();
            smsOtp[currentDigit] = '_';
            updateSmsOtpDisplay();
        }
    }

    /**
     * Each digit handler passes its own offset into keyPadDigits.
     */
    public void doKeyPad0(View v) {
        doKeyPadX(v, 0);
    }

    public void doKeyPad1(View v) {
        doKeyPadX(v, 1);
    }

    public void doKeyPad2(View v) {
        doKeyPadX(v, 2);
    }

    public void doKeyPad3(View v) {
        doKeyPadX(v, 3);
    }

    public void doKeyPad4(View v) {
        doKeyPadX(v, 4);
    }

    public void doKeyPad5(View v) {
        doKeyPadX(v, 5);
    }

    public void doKeyPad6(View v) {
        doKeyPadX(v, 6);
    }

    public void doKeyPad7(View v) {
        doKeyPadX(v, 7);
    }

    public void doKeyPad8(View v) {
        doKeyPadX(v, 8);
    }

    public void doKeyPad9(View v) {
        doKeyPadX(v, 9);
    }


    public void doUpdateSMS(View v) {
        // Builds the resend request from this screen's extras, upper-casing the partial document
        // ID, the account number and, when not registering by birthday, the name; the birthday is
        // sent as received.
        final String accountNo = getIntent().getStringExtra(INTENT_EXTRAS_IN_PARAM_ACCOUNTNUM);
        final String userName = getIntent().getStringExtra(INTENT_EXTRAS_IN_PARAM_USERNAME);
        final String partialDocID = getIntent().getStringExtra(INTENT_EXTRAS_IN_PARAM_PARTIALDOC);

        final SendOTPDataSend dataSend = new SendOTPDataSend();
        dataSend.setPartialDocId(partialDocID.toUpperCase());
        dataSend.setAccountNo(accountNo.toUpperCase());

        // Only one of birthday and name identifies the user, chosen by AppConfig's regByBirth.
        if (AppConfig.getInstance().regByBirth == true) {
            dataSend.setBirth(getIntent().getStringExtra(RegistrationSmsOtpActivity.INTENT_EXTRAS_IN_PARAM_BIRTHDAY));
        } else {
            dataSend.setName(userName.toUpperCase());
        }
        // add language code
        dataSend.setLang(CommonUtil.getCurrentLocaleCode(RegistrationSmsOtpActivity.this));
        dataSend.setSubscriberId(ServiceKeyUtil.getSubscriberId(this));

        // The network call runs in doInBackground; the caught exception is also kept in the field
        // e so onPostExecute can test it before reading the response.
        new AsyncTask<Void, Void, Result<SendOTPDataReceive>>() {
            private Exception e;


            @Override
            protected Result<SendOTPDataReceive> doInBackground(Void... params) {
                try {
                    SendOTPDataReceive message = AuthServiceClient.sendOTP(dataSend);
                    return new Result<SendOTPDataReceive>(message);
                } catch (AuthServiceException | IOException e) {
                    this.e = e;
                    return new Result<SendOTPDataReceive>(e);
                }
            }

            @Override
            protected void onPostExecute(Result<SendOTPDataReceive> value) {
                // A caught exception ends the activity through finishActivity with result 10020.
                if (this.e != null) {
                    finishActivity(this.e.getMessage(), this.e);
                    return;
                }
                if (value != null && value.getValue() != null) {
                    // check error code
                    if (value.getValue().isError()) {
                        // A server-reported error ends the activity with 10010, since no exception
                        // is passed.
                        finishActivity(value.getValue().getErrorMessage(), null);
                        return;
                    }
                    SendOTPDataReceive message = value.getValue();

                    //property response
                    //-7: Max count device reached
                    //-3: serviceProvider name is incorrect
                    //-2: phoneNo is incorrect
                    //-1: accountNo is incorrect
                    // 0, 1: success

                    switch (message.getResult()) {
                        // On success the pad is cleared, the sent notice is shown again and the
                        // sixty-second resend lock restarts.
                        case 0:
                        case 1:
                            resetSMS();
                            showMessage(getString(R.string.text_register_step2_resend_toast_mess));
                            smsTimerControl();
                            break;
                        case -1:
                            finishActivity(getString(R.string.error_msg_accountnotfound), null);
                            break;
                        case -2:
                            finishActivity(getString(R.string.error_msg_phoneno), null);
                            break;
                        case -3:
                            finishActivity(getString(R.string.error_msg_serviceprovider), null);
                            break;
                        case -7:
                            finishActivity(getString(R.string.error_msg_maxdevicereach), null);
                            break;
                        // Any other result code leaves the screen as it is.
                        default:
                            break;
                    }
                }

                else
                {
                        // A missing response ends the activity with the empty-data message,
                        // formatted with an empty argument.
                        AppLog.info("SMS", "message is null");
                        finishActivity(getString(R.string.error_msg_text_receive_data_null, ""), null);

                }
            }
        }.execute();
    }


    public void doVerifySmsOtp(View v) {
        // Runs only with all six slots filled; both the OK button and the automatic call from
        // doKeyPadX land here.
        if (currentDigit <= 5) {
            return;
        }
        String smsPassword = String.valueOf(smsOtp);
        if (smsPassword.length() != 6) {
            return;
        }
        String accountNo = getIntent().getStringExtra(INTENT_EXTRAS_IN_PARAM_ACCOUNTNUM);
        String userName = getIntent().getStringExtra(INTENT_EXTRAS_IN_PARAM_USERNAME);
        String partialDocID = getIntent().getStringExtra(INTENT_EXTRAS_IN_PARAM_PARTIALDOC);

        if (AppConfig.getInstance().regByBirth == true) {
            birthday = getIntent().getStringExtra(RegistrationSmsOtpActivity.INTENT_EXTRAS_IN_PARAM_BIRTHDAY);
        }

        // Only the output of hashByKeccakDigest512 for the typed digits is put in the intent,
        // never the digits themselves.
        final String password = CommonUtil.hashByKeccakDigest512(smsPassword);

        // Change the layout
        ConstraintLayout smsLayout = findViewById(R.id.smsLayout);
        // The keypad is hidden behind a spinner while the QR step runs; onActivityResult shows it
        // again in the retry cases.
        smsLayout.setVisibility(View.INVISIBLE);
        ProgressBar spinner = findViewById(R.id.sms_progress);
        spinner.setVisibility(View.VISIBLE);

        // Add the Registration QR Code Activity
        Intent intent = new Intent(this, RegistrationQrCodeActivity.class);

        // add parameters to intent
        intent.putExtra("IN_ONE_TIME_PASSWORD", password);
        intent.putExtra("IN_ACCOUNTNUM", accountNo);
        intent.putExtra("IN_PARTIALDOC", partialDocID);
        intent.putExtra("IN_USERNAME", userName);
        // The birthday is sent only with regByBirth set, matching the fields used when the OTP was
        // requested.
        if (AppConfig.getInstance().regByBirth == true) {
            intent.putExtra("IN_BIRTHDAY", birthday);
        }

        // launch QR Activity
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_REGISTRATION_QR_CODE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.info("regOTP ", "resultCode" + resultCode);
        // Only the QR step's request code is handled; anything else goes straight to the
        // superclass.
        if (requestCode == ACTIVITY_REQUEST_CODE_REGISTRATION_QR_CODE) {
            // RegistrationQrCodeActivity
            if (resultCode == Activity.RESULT_OK) {
                // Done successfully, now return
                setResult(resultCode, data);
                finish();
                return;
            } else if (resultCode == 9999) {
                // configuration error when a regByBirth user reEnter OTP
                SimpleMessageDialogFragment dialog = SimpleMessageDialogFragment.newInstance(data.getExtras().getString("OUT_EXCEPTION", "fido SDK is not readly"));
                dialog.show(getFragmentManager(), "simpleMessageDialog");
                // remove spinner
                ProgressBar spinner = findViewById(R.id.sms_progress);
                spinner.setVisibility(View.GONE);
                ConstraintLayout smsLayout = findViewById(R.id.smsLayout);
                smsLayout.setVisibility(View.VISIBLE);

                return;
            } else if (resultCode == 10020) {
                // For 10020 the exception sent back by the QR step is read so its message can be
                // tested.
                Serializable o = data.getSerializableExtra("OUT_EXCEPTION");

                String exceptionMessage = "";
                if (o != null && o instanceof Exception) {
                    exceptionMessage = ((Exception) o).getMessage();
                }
                // A wrong OTP is recognised by the localised message text appearing inside the
                // exception message. Any other 10020, one without a message too, is forwarded
                // unchanged.
                if (exceptionMessage != null && exceptionMessage.contains(getString(R.string.registration__OTP_Wrong))) {
                    SimpleMessageDialogFragment dialog = SimpleMessageDialogFragment.newInstance(getString(R.string.registration__OTP_Wrong));
                    dialog.show(getFragmentManager(), "simpleMessageDialog");
                    // wrong otp and do registration again
                    // remove spinner
                    ProgressBar spinner = findViewById(R.id.sms_progress);
                    spinner.setVisibility(View.GONE);
                    ConstraintLayout smsLayout = findViewById(R.id.smsLayout);
                    smsLayout.setVisibility(View.VISIBLE);
                    // Unlike the 9999 case, the digits are wiped so a fresh code is entered.
                    clearPad();
                    return;
                }
                setResult(resultCode, data);
                finish();
                return;
            } else {
                try {
                    String message = "";
                    if (data != null)
                        message = data.getStringExtra("OUT_ERROR_MESSAGE");
                    // The message is compared, ignoring case, with the empty-data text formatted
                    // with "{null}"; only that match shows a dialog and restores the keypad, while
                    // any other result is handed back to the caller unchanged.
                    if (message != null && message.equalsIgnoreCase(getString(R.string.error_msg_text_receive_data_null, "{null}"))) {
                        SimpleMessageDialogFragment dialog = SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_text_receive_data_null, ""));
                        dialog.show(getFragmentManager(), "simpleMessageDialog");
                        // remove spinner
                        ProgressBar spinner = findViewById(R.id.sms_progress);
                        if (spinner != null)
                            spinner.setVisibility(View.GONE);
                        ConstraintLayout smsLayout = findViewById(R.id.smsLayout);
                        if (smsLayout != null)
                            smsLayout.setVisibility(View.VISIBLE);
                        return;

                    } else {
                        setResult(resultCode, data);
                        finish();
                        return;
                    }
                } catch (Exception e) {
                    // An exception in this branch is printed and control falls through to the
                    // superclass call.
                    e.printStackTrace();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back is reported as result 3, the same as cancelling from an empty pad.
        setResult(3, null);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_sms_otp);

        // Set up keypad Configuration
        keyPadDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        // Starts with six empty slots; refreshing the display before setting the cursor works
        // because the mask depends only on the buffer.
        smsOtp = new char[6];
        Arrays.fill(smsOtp, '_');

        // The sent notice and the sixty-second resend lock start as soon as the screen opens, with
        // no OTP request made from here.
        showMessage(getString(R.string.text_register_step2_resend_toast_mess));
        // Show Password and reset current digit seq.
        updateSmsOtpDisplay();
        currentDigit = 0;
        // for a regByBirth user we pass the birthday value
        if (AppConfig.getInstance().regByBirth == true) {
            birthday = getIntent().getStringExtra(RegistrationSmsOtpActivity.INTENT_EXTRAS_IN_PARAM_BIRTHDAY);
        }
        smsTimerControl();
        // setup and show contact list
        if (AppConfig.getInstance().multiOtp == true) {
            setupMultOTP();
        }
    }

    public void resetSMS() {
        // Clears the existing buffer in place, where clearPad allocates a new one.
        Arrays.fill(smsOtp, '_');
        updateSmsOtpDisplay();
        currentDigit = 0;
    }

    public void showMessage(String message) {
        SimpleMessageDialogFragment dialog = SimpleMessageDialogFragment.newInstance(message);
        dialog.show(getFragmentManager(), "simpleMessageDialog");
    }

    public void smsTimerControl() {
        // Disables the resend button and counts down sixty seconds in one-second ticks, showing
        // whole seconds left, e.g. 42500 ms shows 42 after integer division; on finish the label
        // and colour are restored and the button enabled. Each call starts a new timer that
        // nothing keeps a reference to.
        final Button buttonTimer = findViewById(R.id.textView10);

        buttonTimer.setEnabled(false);
        buttonTimer.setTextColor(getResources().getColor(R.color.color_button_disabled));
        CountDownTimer countDownTimer;
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Convert milliseconds to seconds
                buttonTimer.setText(getString(R.string.text_register_step2_resend_otp) + " (" + millisUntilFinished / 1000 + ")");
            }

            @Override
            public void onFinish() {
                buttonTimer.setText(getString(R.string.text_register_step2_resend_otp));
                buttonTimer.setTextColor(getResources().getColor(R.color.blue));
                buttonTimer.setEnabled(true);
            }
        };

        countDownTimer.start();
    }
}

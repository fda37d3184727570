/*
 * Runs the main screen of a FIDO-based authentication app. It shows the register, login or history
 * buttons according to the stored user data, launches registration (through the terms screen),
 * login, settings and history screens for a result, and turns their result codes into message
 * dialogs. On start, onStart loads the remote app config once through checkConfig and
 * mainUIControl. The first onPostResume launches root detection, and once that result is in, each
 * onResume runs performmessageCheck to ask the server for pending logins and open account
 * selection. A removed or changed fingerprint, or too many failed PIN or fingerprint attempts,
 * leads to a server deregistration, then a local FIDO deregistration and a wipe of the stored user
 * data. Shared preferences hold the user data, the failure counters and the "pin_lock_timer"
 * seconds that showCountDownMsg counts down and the login guards read.
 */
package com.telletro.biometric.r2fas.uap;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcel;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.telletro.biometric.r2fas.uap.authhistory.AuthHistoryActivity;
import com.telletro.biometric.r2fas.uap.authservice.AppConfigParams;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceClient;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceException;
import com.telletro.biometric.r2fas.uap.authservice.DeregistrationDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.FidoID;
import com.telletro.biometric.r2fas.uap.authservice.MultAccountSwitcherDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.MultAccountSwitcherDataSend;
import com.telletro.biometric.r2fas.uap.authservice.StartLoginDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.StartLoginDataSend;
import com.telletro.biometric.r2fas.uap.fragment.CountdownDialogFragment;
import com.telletro.biometric.r2fas.uap.fragment.SelectRegisterWayDialogFragment;
import com.telletro.biometric.r2fas.uap.fragment.SimpleMessageDialogFragment;
import com.telletro.biometric.r2fas.uap.fragment.YesNoDialogFragment;
import com.telletro.biometric.r2fas.uap.logging.AppConfig;
import com.telletro.biometric.r2fas.uap.logging.Result;
import com.telletro.biometric.r2fas.uap.util.CommonUtil;
import com.telletro.biometric.r2fas.uap.util.JsonUtil;
import com.telletro.biometric.r2fas.uap.util.SharedPreferencesHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the register-way dialog listener, so the dialog's choice comes back to
 * onSelectRegisterWayPositive and onSelectRegisterWayNegative.
 */
public class MainActivity extends AppCompatActivity implements SelectRegisterWayDialogFragment.SelectRegisterWayDialogListener {

    public static final String LOG_TAG = "UserAuthAppLog";

    /**
     * Each request code is passed to startActivityForResult and matched in onActivityResult. The
     * QR capture code shares the value 100 with the camera permission code, but they arrive
     * through different callbacks, so they never meet.
     */
    private static final int ACTIVITY_REQUEST_CODE_QR_CODE_CAPTURE = 100;
    private static final int ACTIVITY_REQUEST_CODE_REGISTRATION = 200; // Fido Reg from user name and PW.
    private static final int ACTIVITY_REQUEST_CODE_TEMP_AND_CONDIDTION = 201; // Terms and conditions
    private static final int ACTIVITY_REQUEST_CODE_REGISTRATION_QR_CODE = 300;  // Fido Reg from QR code

    private static final int ACTIVITY_REQUEST_CODE_LOGIN_AUTHENTICATION = 400; // Auth from a normal activity
    private static final int ACTIVITY_REQUEST_CODE_LOGIN_AUTHENTICATION_QR_CODE = 500; // Auth from a QR code
    private static final int ACTIVITY_REQUEST_CODE_LOGIN_AUTHENTICATION_USER_LOCKOUT = 16; // User lockout
    private static final int ACTIVITY_REQUEST_CODE_LOGIN_AUTHHISTORY = 700; // Auth history
    private static final int ACTIVITY_REQUEST_CODE_SETTING = 9000; // Settings
    private static final int ACTIVITY_REQUEST_CODE_ROOTDETECTION = 1000; // Request for root check
    private static final int REQ_CODE_SELECT_LOGIN_ACCOUNT = 360; // Select login account

    /**
     * Checked in two places: as an activity result code in onActivityResult, and as text against
     * the stored error code in displayError, where a match resets the FIDO layer.
     */
    private static final int ErrorKeyinvaild = 12; // the key has been invalidated
    private static final String QR_CODE_SCAN_TYPE_AUTH_FOR_LOGIN = "AUTH4LOGIN";
    private static final String QR_CODE_SCAN_TYPE_REG = "REG";
    private static final int PERMISSION_REQUEST_CODE_CAMERA = 100;

    /**
     * Records which QR flow asked for the camera, either REG from the register-way dialog or
     * AUTH4LOGIN from doLoginAuthQrCode.
     */
    private String qrCodeScanType;

    /**
     * Holds the receiver from the latest regReceiver call. Every onResume replaces it, so
     * deregReceiver always unregisters the one registered most recently.
     */
    private MainActivityBroadcastReceiver receiver;

    /**
     * Goes from 0 to 1 on the first onPostResume, so root detection is launched only once for each
     * activity instance.
     */
    int rootDetectionCount = 0;

    /**
     * Mirrors the MULTI_ACCOUNT config parameter and is written only when that parameter is
     * present in the config response.
     */
    boolean isAddAccountEnable = false;
    /**
     * Stays false until the root detection result arrives. Until then performmessageCheck returns
     * at once, so no pending-login query reaches the server.
     */
    boolean isRootchecked = false;
    /**
     * Set when root detection returns anything but OK. After that doRegister and doLoginAuth
     * return without doing anything.
     */
    boolean isRoot = false;
    /**
     * Lets only one CountDownTimer run at a time. The countdown dialog is still shown on every
     * call, even while a timer is already running.
     */
    private boolean counterRunning = false;
    /**
     * Set in onActivityResult, which runs before the following onResume, so that resume's
     * performmessageCheck skips the pending-login query. onPause clears it, so only the resume
     * directly after returning is skipped.
     */
    boolean isBackFromList = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Prepares the service client with this activity. deRegister, failedCounterCheck,
        // performmessageCheck and checkConfig later call it from background threads.
        AuthServiceClient.init(this);
        // FIDO setup completes asynchronously. Only on success are the facet id logged, the
        // buttons refreshed and the authenticators listed. A failure goes to displayException.
        FidoOperation.init(this, new FidoOperationCallback<Void>() {
            @Override
            public void operationDone(Void data) {

                String facetId = UafMessageUtils.getFacetId(MainActivity.this);
                Log.d(LOG_TAG, facetId);
                mainPageButtonControl();

                getFCMtoken();

                // The authenticator list is only written to the log, one line per AAID and
                // description. A null array logs nothing.
                FidoOperation.listAvailableAuthenticator(new FidoOperationCallback<Authenticator[]>() {
                    @Override
                    public void operationDone(Authenticator[] data) {
                        if (data != null) {
                            for (Authenticator auth : data) {
                                Log.e(LOG_TAG, "[" + auth.getAaid() + "] " + auth.getDescription());
                            }
                        }
                    }

                    @Override
                    public void operationException(FidoOperationException e) {
                        displayException(e);
                    }
                });
            }

            @Override
            public void operationException(FidoOperationException e) {
                displayException(e);
            }
        });

        final TextView tvTermsAndCon = findViewById(R.id.textViewTermAndCon);
        // The terms text opens the terms screen with enter_type "mainpage" and no result expected.
        // The registration path instead passes "registration" and waits for a result code.
        tvTermsAndCon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, TermsAndConsActivity.class);
                intent.putExtra("enter_type","mainpage");
                startActivity(intent);
            }
        });
    }

    @Override
    public void onSelectRegisterWayPositive(SelectRegisterWayDialogFragment.RegisterChoice choice) {

        // Username/password registration reuses the same request code as the terms path, so
        // onActivityResult handles both results the same way.
        if (choice == SelectRegisterWayDialogFragment.RegisterChoice.USERNAME_PASSWORD) {
            Intent intent = new Intent(MainActivity.this, RegistrationActivity.class);
            startActivityForResult(intent, ACTIVITY_REQUEST_CODE_REGISTRATION);
        }

        // The QR choice stores the REG scan type and asks for camera permission only when it
        // hasn't been granted yet.
        if (choice == SelectRegisterWayDialogFragment.RegisterChoice.QR_CODE) {
            qrCodeScanType = QR_CODE_SCAN_TYPE_REG;
            // Check for camera permission to be able to scan QR code
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE_CAMERA);
            }
        }
    }

    /**
     * Declining the register-way dialog takes no action.
     */
    @Override
    public void onSelectRegisterWayNegative() {
    }

    /**
     * Click handler for the register button. The use_passcode flag is stored as false only when a
     * fingerprint is enrolled and a fingerprint module is present. Every other case stores true
     * and shows an explanation dialog whose OK continues into the same terms-screen registration
     * flow.
     */
    public void doRegister(View view) {

        if(isRoot){
            return;
        }

        // The enrolment check comes first. A device with no enrolled fingerprint lands in the
        // outer else whether or not it has a module.
        if (FidoOperation.hasEnrolledFingerPrint(this)) {
            if (FidoOperation.hasFingerPrintModule(this)) {
                // Root detection handling and checknoFingerPrintadded read this flag later, so
                // fingerprint-change and fingerprint-removal checks apply only to fingerprint
                // registrations.
                SharedPreferencesHelper.saveBoolean("use_passcode", false, this);

                // Register is swapped for the progress bar while the terms and registration
                // screens run. The mainPageButtonControl call at the top of onActivityResult swaps
                // them back.
                Button buttonRegister = findViewById(R.id.buttonRegister);
                buttonRegister.setVisibility(View.GONE);
                ProgressBar progressBar = findViewById(R.id.regOrLoginProgress);
                progressBar.setVisibility(View.VISIBLE);

                Intent intent = new Intent(MainActivity.this, TermsAndConsActivity.class);
                intent.putExtra("enter_type","registration");
                startActivityForResult(intent, ACTIVITY_REQUEST_CODE_REGISTRATION);
            } else {
                SharedPreferencesHelper.saveBoolean("use_passcode", true, this);
                // The listener implements Parcelable with no state to write. Only onButtonOKClick
                // matters, and it continues the registration as passcode.
                SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_text_no_fingerprint_device), new SimpleMessageDialogFragment.OnClickListener() {
                    @Override
                    public void onButtonOKClick() {
                        Button buttonRegister = findViewById(R.id.buttonRegister);
                        buttonRegister.setVisibility(View.GONE);
                        ProgressBar progressBar = findViewById(R.id.regOrLoginProgress);
                        progressBar.setVisibility(View.VISIBLE);

                        Intent intent = new Intent(MainActivity.this, TermsAndConsActivity.class);
                        intent.putExtra("enter_type","registration");
                        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_REGISTRATION);
                    }
                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags) {

                    }
                }).show(getFragmentManager(), "simpleMessageDialog");
            }

        } else {
            SharedPreferencesHelper.saveBoolean("use_passcode",true,this);

            // With nothing enrolled, a device that supports fingerprints gets the "add a
            // fingerprint" message, and any other device gets the "no fingerprint device" message.
            // Both continue as passcode registration.
            if(CommonUtil.deviceSupportFingerPrint(this)){
                SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_text_device_no_fingerprint_added), new SimpleMessageDialogFragment.OnClickListener() {
                    @Override
                    public void onButtonOKClick() {
                        Button buttonRegister = findViewById(R.id.buttonRegister);
                        buttonRegister.setVisibility(View.GONE);
                        ProgressBar progressBar = findViewById(R.id.regOrLoginProgress);
                        progressBar.setVisibility(View.VISIBLE);

                        Intent intent = new Intent(MainActivity.this, TermsAndConsActivity.class);
                        intent.putExtra("enter_type","registration");
                        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_REGISTRATION);
                    }
                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags) {

                    }
                }).show(getFragmentManager(), "simpleMessageDialog");
            }else{
                SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_text_no_fingerprint_device), new SimpleMessageDialogFragment.OnClickListener() {
                    @Override
                    public void onButtonOKClick() {
                        Button buttonRegister = findViewById(R.id.buttonRegister);
                        buttonRegister.setVisibility(View.GONE);
                        ProgressBar progressBar = findViewById(R.id.regOrLoginProgress);
                        progressBar.setVisibility(View.VISIBLE);

                        Intent intent = new Intent(MainActivity.this, TermsAndConsActivity.class);
                        intent.putExtra("enter_type","registration");
                        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_REGISTRATION);
                    }
                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags) {

                    }
                }).show(getFragmentManager(), "simpleMessageDialog");
            }
        }
    }

    /**
     * Click handler for login, also called from the notification Yes button. A rooted device
     * returns at once, and an unregistered user gets the not-registered message instead of the
     * login screen.
     */
    public void doLoginAuth(View view) {
        if(isRoot){
            return;
        }

        if (!SharedPreferencesHelper.hasUserData(getBaseContext())) {
            SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_text_not_reg_yet)).show(getFragmentManager(), "simpleMessageDialog");
        } else {

            // pin_lock_timer holds the lockout seconds still to run, as written by
            // showCountDownMsg's timer.
            final int counter = SharedPreferencesHelper.loadInt("pin_lock_timer", 0, this);
            // Only values from 1 to 59 block login. For example, 45 shows the countdown, while 0
            // or 60 falls through to the login screen.
            if(counter > 0 && counter < 60){
                showCountDownMsg(counter);
            }else{
                Button buttonLoginAuth = findViewById(R.id.buttonLoginAuth);
                buttonLoginAuth.setVisibility(View.GONE);

                // The history button is shown by mainPageButtonControl only when operationHistory is set, so
                // it is hidden together with the login button only in that case.
                if(AppConfig.getInstance().operationHistory){
                    Button buttonAuthHistory = findViewById(R.id.buttonAuthHistory);
                    buttonAuthHistory.setVisibility(View.GONE);
                }

                ProgressBar progressBar = findViewById(R.id.regOrLoginProgress);
                progressBar.setVisibility(View.VISIBLE);

                Intent loginAuthIntent = new Intent(this, LoginAuthenticationActivity.class);
                // SINGLE_TOP keeps a second login screen from stacking when one is already at the
                // top of the task, for instance when a notification's Yes arrives.
                loginAuthIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(loginAuthIntent, ACTIVITY_REQUEST_CODE_LOGIN_AUTHENTICATION);

            }
        }
    }

    /**
     * Applies the same registration and lock-timer guards as login but leaves the buttons as they
     * are, since the history screen needs no progress display.
     */
    public void showAuthHistory(View view){
        if (!SharedPreferencesHelper.hasUserData(getBaseContext())) {
            SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_text_not_reg_yet)).show(getFragmentManager(), "simpleMessageDialog");
            return;
        }

        final int counter = SharedPreferencesHelper.loadInt("pin_lock_timer", 0, this);
        if(counter > 0 && counter < 60){
            showCountDownMsg(counter);
            return;
        }

        Intent loginAuthHistoryIntent = new Intent(this, AuthHistoryActivity.class);
        startActivityForResult(loginAuthHistoryIntent, ACTIVITY_REQUEST_CODE_LOGIN_AUTHHISTORY);
    }

    /**
     * Unlike doLoginAuth, neither isRoot nor the lock timer is checked here. Only the registration
     * check applies before the scan type is recorded.
     */
    public void doLoginAuthQrCode(View view) {

        if (!SharedPreferencesHelper.hasUserData(this)) {
            SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_text_not_reg_yet)).show(getFragmentManager(), "simpleMessageDialog");
        } else {
            // Overwrites any earlier REG value, so the latest QR request decides the type.
            qrCodeScanType = QR_CODE_SCAN_TYPE_AUTH_FOR_LOGIN;
            // Check for camera permission to be able to scan QR code
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE_CAMERA);
            }
        }
    }

    /**
     * Dispatches on the request code. Branches that return skip super.onActivityResult, which is
     * reached only by settings, by QR capture OK, by root detection, by account selection, and by
     * login results whose message path failed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes the buttons first for every result, so a register or login button hidden
        // behind the progress bar reappears whatever the outcome.
        mainPageButtonControl();

        Log.i(LOG_TAG, "resultCode : " +resultCode);
        Log.i(LOG_TAG, "requestCode : " +requestCode);

        // Registration results: OK confirms, 3 or CANCELED reports a cancel, 16 reports too many
        // attempts, and anything else becomes an error dialog.
        if ((requestCode == ACTIVITY_REQUEST_CODE_REGISTRATION) || (requestCode == ACTIVITY_REQUEST_CODE_REGISTRATION_QR_CODE)) {

            // Only OK is a finished registration; CANCELED, a screen closed without an answer, is
            // reported like the user's cancel (3).
            if (resultCode == Activity.RESULT_OK) {
                SimpleMessageDialogFragment.newInstance(getString(R.string.msg_text_register_done)).show(getFragmentManager(), "simpleMessageDialog");
            } else if ((resultCode == 3) || (resultCode == Activity.RESULT_CANCELED)) {
                mainPageButtonControl();
                SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_text_user_cancelled)).show(getFragmentManager(), "simpleMessageDialog");
            } else if (resultCode == 16) {
                mainPageButtonControl();
                SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_text_user_max_attempt)).show(getFragmentManager(), "simpleMessageDialog");
            } else {
                try {
                    // 10020 carries the exception itself. When the extra is missing or isn't an
                    // Exception, the code falls through to the text message path below.
                    if (resultCode == 10020) {
                        mainPageButtonControl();
                        // With a null data Intent this throws inside the try. The catch only
                        // refreshes the buttons, so no dialog appears.
                        Serializable exceptionResult = data.getSerializableExtra("OUT_EXCEPTION");
                        if (exceptionResult != null && exceptionResult instanceof Exception) {
                            displayException((Exception) exceptionResult);
                            return;
                        }
                    }

                    String errorMessage = data.getStringExtra("OUT_ERROR_MESSAGE");

                    if (errorMessage == null) {
                        // A missing message becomes the generic text with the code inserted. For
                        // example, result code 7 is formatted with "7".
                        errorMessage = getString(R.string.error_msg_text_generic_error_2, String.valueOf(resultCode));
                    }
                    // Result 12 replaces any message, including one sent by the registration
                    // screen, with the invalid-key text followed by "(12)".
                    if (resultCode == ErrorKeyinvaild) {
                        errorMessage = getString(R.string.error_msg_invaildkey)+"(12)";
                    }

                    // The FIDO reset happens only on the terms or username/password request code,
                    // never on QR registration.
                    if (requestCode == ACTIVITY_REQUEST_CODE_REGISTRATION) {
                        FidoOperation.reset();
                    }

                    displayError(errorMessage);
                }catch(Exception e){
                    mainPageButtonControl();
                }
            }
            // Ends every registration case here, so super.onActivityResult is never called for
            // registration codes.
            return;

        } else if ((requestCode == ACTIVITY_REQUEST_CODE_LOGIN_AUTHENTICATION) || (requestCode == ACTIVITY_REQUEST_CODE_LOGIN_AUTHENTICATION_QR_CODE)) {
            // OK and CANCELED from login show nothing. The flag keeps the onResume that follows
            // from re-querying pending logins straight away.
            if ((resultCode == Activity.RESULT_OK) || (resultCode == Activity.RESULT_CANCELED)) {
                isBackFromList = true;
                return;
            }
            // 3 is the login screen's user-cancel result.
            if (resultCode == 3) {
                SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_text_user_cancelled)).show(getFragmentManager(), "simpleMessageDialog");
                return;
            }
            // Hands lockout to failedCounterCheck, which chooses between a countdown, a
            // max-attempt message and deregistration according to the stored counters.
            if (resultCode == 16) {// user lockout
                failedCounterCheck();
                return;
            }
            // Any failure reading the exception extra is swallowed, and control moves on to the
            // text message path.
            if (resultCode == 10020) {
                try {
                    final Serializable exceptionResult = data.getSerializableExtra("OUT_EXCEPTION");
                    if (exceptionResult != null) {
                        Log.d(LOG_TAG, "s is not null");
                        if (exceptionResult instanceof Exception) {
                            displayException((Exception) exceptionResult);
                            return;
                        }
                    }
                } catch (Exception e) { }
            }

            // A null data Intent throws here. The empty catch then lets control fall through to
            // super.onActivityResult with no dialog shown.
            try {
                Log.d(LOG_TAG, "message is not null");
                String errorMessage = data.getStringExtra("OUT_ERROR_MESSAGE");
                if (errorMessage == null) {
                    errorMessage = getString(R.string.error_msg_text_generic_error_2, String.valueOf(resultCode));
                }
                displayError(errorMessage);
                return;
            } catch (Exception e) { }

        } else if (requestCode == ACTIVITY_REQUEST_CODE_SETTING) {
            // Settings returns 3 for a cancelled deregistration, 16 for a lockout, and 10020 (with
            // an exception) or 10010 for an error.
            mainPageButtonControl();
            Log.i(LOG_TAG, "request code : " +requestCode);

            if (resultCode == 3) {
                SimpleMessageDialogFragment.newInstance(getString(R.string.message_text_deregistration_canceled)
                ).show(getFragmentManager(), "simpleMessageDialog");
            }else if (resultCode == 16 ){
                // A lockout from settings goes through the same counter check as a lockout from
                // login.
                failedCounterCheck();
            }else if (resultCode == 10020) {
                displayException((Exception) data.getSerializableExtra("OUT_EXCEPTION"));
            }else if (resultCode == 10010) {
                displayError(data.getStringExtra("OUT_ERROR_MESSAGE"));
            }

        } else if (requestCode == ACTIVITY_REQUEST_CODE_QR_CODE_CAPTURE) {
            // A successful capture falls through to super. Cancel and other codes return after
            // their dialogs.
            if (resultCode == Activity.RESULT_OK) {
                // do nothing
            } else if (resultCode == Activity.RESULT_CANCELED) {
                SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_text_user_cancelled)).show(getFragmentManager(), "simpleMessageDialog");
                return;
            } else {
                displayError(getString(R.string.error_msg_text_generic_error_2, String.valueOf(resultCode)));
                return;
            }

        }else if (requestCode == ACTIVITY_REQUEST_CODE_ROOTDETECTION) {
            // Any result other than OK, a cancel included, marks the device as rooted and shows
            // the rooted message.
            if (resultCode == Activity.RESULT_OK) {
                // do nothing
            } else {
                SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_text_rooted)).show(getFragmentManager(), "simpleMessageDialog");
                isRoot = true;
            }
            // Set in both cases, so performmessageCheck runs from the next onResume onward
            // whatever the result.
            isRootchecked = true;

            // The fingerprint-change check runs only for a stored registration that used
            // fingerprint (use_passcode false) and may deregister it.
            if (SharedPreferencesHelper.hasUserData(this)){
                if(!SharedPreferencesHelper.loadBoolean("use_passcode",false,this))
                checkFingerPrintChange();
            }

        } else if (requestCode == REQ_CODE_SELECT_LOGIN_ACCOUNT) {
            // Returning from account selection sets the flag, so the onResume that follows doesn't
            // open the list again straight away.
            isBackFromList = true;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds the stored error code, if any, to the message and clears it, so each code is shown
     * once. For example, "Failed" with stored code "12" becomes "Failed - 12", and because the
     * code equals "12" the FIDO layer is reset.
     */
    private void displayError(String errorMessage) {

        Log.d(LOG_TAG, "[ERROR] " + errorMessage);
        String errocode ="";

        // A blank stored code leaves the message unchanged and causes no reset.
        if(!CommonUtil.isBlank(SharedPreferencesHelper.loadErrorCode(this))){
            errocode = SharedPreferencesHelper.loadErrorCode(this);
            errorMessage = errorMessage + " - "+SharedPreferencesHelper.loadErrorCode(this) ;
            // Clearing happens before the dialog is shown, so a later displayError no longer sees
            // this code.
            SharedPreferencesHelper.saveErrorCode("",this);
        }else{
            errocode ="";
        }

        // Compares the stored code without regard to case against the text of the invalid-key
        // constant.
        if(errocode.equalsIgnoreCase(String.valueOf(ErrorKeyinvaild))){
            FidoOperation.reset();
        }

        SimpleMessageDialogFragment.newInstance(errorMessage).show(getFragmentManager(), "simpleMessageDialog");
    }

    /**
     * Unlike displayError, this joins the stored code with "--" and doesn't clear it, so the same
     * code can appear again in a later dialog.
     */
    private void displayException(Exception e) {
        Log.d(LOG_TAG, "[EXCEPTION] " + e.getLocalizedMessage());
        String msg = e.getLocalizedMessage();
        String errorMessage;

        // A message containing "No keys" gets the dedicated no-key text. Any other message, or
        // none, is wrapped in the generic error text.
        if (msg != null && msg.contains("No keys")) {
            errorMessage = getString(R.string.error_msg_nokey);
        } else {
            // A null localized message is passed straight into the format, so the generic text
            // appears with "null" in place of the detail.
            errorMessage = getString(R.string.error_msg_text_generic_error_2, msg);
            if(!CommonUtil.isBlank(SharedPreferencesHelper.loadErrorCode(this))){
                errorMessage = errorMessage + "--" + SharedPreferencesHelper.loadErrorCode(this) ;
            }
        }
        SimpleMessageDialogFragment.newInstance(errorMessage).show(getFragmentManager(), "simpleMessageDialog");
    }

    /**
     * Only a granted camera permission on the camera request code returns without calling super.
     * Denials, empty results, other permissions and other codes all go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE_CAMERA) {
            // An empty grantResults array, which the platform delivers when the request is
            // interrupted, counts as not granted.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                if(permissions.length >0) {
                    if (permissions[0].equalsIgnoreCase(Manifest.permission.CAMERA)){
                        return;
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Debug handler that only writes the stored user data to the log as JSON and shows nothing on
     * screen.
     */
    public void doShowRegInfo(View view) {
        final SharedPreferencesHelper.UserData userData = SharedPreferencesHelper.getUserData(this);
        Log.d(LOG_TAG, "user data in shared preferences (json format) >>>");
        Log.d(LOG_TAG, JsonUtil.convertFromObject(userData));
        Log.d(LOG_TAG, "<<< user data in shared preferences (json format)");
    }

    /**
     * The settings screen's result codes are handled in the settings branch of onActivityResult.
     */
    public void doShowSetting(View view) {

        Intent settingActivity = new Intent(this, SettingActivity.class);
        startActivityForResult(settingActivity, ACTIVITY_REQUEST_CODE_SETTING);
    }

    /**
     * onPause has usually unregistered the receiver already. deregReceiver swallows the exception
     * a second unregister throws.
     */
    @Override
    protected void onDestroy() {
        deregReceiver();
        super.onDestroy();
    }

    /**
     * The receiver is registered on every resume and removed on every pause, so notification
     * broadcasts are handled only while this screen is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        regReceiver();
        mainPageButtonControl();

        // On an OS that is too old, the dialog's OK finishes the activity and ends the process.
        // performmessageCheck below still runs while the dialog is up.
        if (!FidoOperation.minOsSupportChecking(MainActivity.this)) {
            SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_text_device_too_old), new SimpleMessageDialogFragment.OnClickListener() {
                @Override
                public void onButtonOKClick() {
                    finish();
                    // System.exit ends the whole process, not just this screen.
                    System.exit(0);
                }
                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {

                }
            }).show(getFragmentManager(), "simpleMessageDialog");
        }


        // Runs on every resume but does real work only after root detection has finished, and not
        // right after returning from login or account selection.
        performmessageCheck();
    }

    /**
     * Clears isBackFromList after a resume has used it, so the next genuine return to this screen
     * checks for pending logins again.
     */
    @Override
     protected void onPause() {
        deregReceiver();
        isBackFromList = false;
        super.onPause();

    }

    /**
     * Runs only from the root detection result, for fingerprint users. A registration whose
     * fingerprints the FIDO layer reports as changed is deregistered.
     */
    protected void checkFingerPrintChange() {

        if(FidoOperation.fingerPrintChanged(this)){
            if(SharedPreferencesHelper.hasUserData(this)) {
                if(SharedPreferencesHelper.hasUserData(this)) {
                    deRegister();
                }
            }
        }
    }

    /**
     * Runs on every onPostResume. A fingerprint registration whose device no longer has any
     * fingerprint enrolled is deregistered.
     */
    protected void checknoFingerPrintadded() {

        if(!SharedPreferencesHelper.loadBoolean("use_passcode",false,this)){
            if(!FidoOperation.hasEnrolledFingerPrint(this)){
                if(SharedPreferencesHelper.hasUserData(this)){
                    deRegister();
                }
            }
        }
    }

    /**
     * Works in two phases. The server deregistration runs on a background thread with the stored
     * FIDO id, then the local FIDO deregistration runs with the requests the server returns. The
     * stored user data is removed only in the local operationDone callback.
     */
    protected void deRegister() {
        final SharedPreferencesHelper.UserData userData = SharedPreferencesHelper.getUserData(this);
        FidoID dataSend = new FidoID(userData.getFidoId());
        new AsyncTask<Void, Void, Result<DeregistrationDataReceive>>() {

            // Carries a failure from doInBackground to onPostExecute, where it is checked before
            // the returned result.
            private Exception e;

            @Override
            protected Result<DeregistrationDataReceive> doInBackground(final Void... params) {
                try {
                    DeregistrationDataReceive deregDataReceive = AuthServiceClient.degregistration(dataSend);
                    return new Result<>(deregDataReceive);
                } catch (AuthServiceException | IOException e) {
                    this.e = e;
                    return new Result<>(e);
                }
            }

            @Override
            protected void onPostExecute(final Result<DeregistrationDataReceive> receivedDataResult) {

                // The exception text is shown as is. A network or service failure therefore never
                // reaches the local deregistration.
                if (e != null) {
                    showMessage(e.getLocalizedMessage());
                }else{
                    // A null result or a result with no value gets the receive-data-null text with
                    // an empty argument.
                    if (receivedDataResult == null || receivedDataResult.getValue() == null) {
                        showMessage(getString(R.string.error_msg_text_receive_data_null, ""));

                    } else {
                        if (receivedDataResult.getValue().isError()) {
                            showMessage(receivedDataResult.getValue().getErrorMessage());
                        } else {
                            // Only a server response without an error is passed to the local FIDO
                            // deregistration.
                            FidoOperation.doDeregistration(receivedDataResult.getValue().getFidoDeregistrationRequests(), new FidoOperationCallback<Void>() {
                                @Override
                                public void operationDone(Void data) {
                                    // The wipe happens before the button refresh, so the main page
                                    // goes back to showing only register.
                                    SharedPreferencesHelper.removeAllUserData(MainActivity.this);
                                    Log.i(LOG_TAG, "fingerprint Changed");
                                    showMessage(getString(R.string.fingerprint_change));
                                    mainPageButtonControl();

                                }

                                @Override
                                public void operationException(FidoOperationException e) {
                                }
                            }, MainActivity.this);

                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * The thresholds are 3 PIN failures, 4 fingerprint failures and 60 timer seconds. For example,
     * PIN 2, fingerprint 1 and timer 30 show a 30-second countdown, a timer of 0 shows the
     * max-attempt text, and PIN 3 deregisters a registered user.
     */
    protected void failedCounterCheck() {

        int pinfailCounter = SharedPreferencesHelper.loadInt("pin_lock_counter", 0, this);
        int Fingerfailcounter = SharedPreferencesHelper.loadInt("fingerprint_lock_counter", 0, this);

        mainPageButtonControl();

        // Read after the button refresh. showCountDownMsg's running timer keeps this value
        // current.
        final int counter = SharedPreferencesHelper.loadInt("pin_lock_timer", 0, this);

        // Counters below their limits with a timer of 60 or more match neither branch, so only the
        // buttons are refreshed.
        if(pinfailCounter < 3 && Fingerfailcounter < 4 && counter < 60 ){

            if(counter > 0){
                showCountDownMsg(counter);
            }else {
                SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_text_user_max_attempt)).show(getFragmentManager(), "simpleMessageDialog");
            }
        }else if(pinfailCounter >= 3 || Fingerfailcounter >= 4) {
            if(SharedPreferencesHelper.hasUserData(this)) {
                final SharedPreferencesHelper.UserData userData = SharedPreferencesHelper.getUserData(this);
                FidoID dataSend = new FidoID(userData.getFidoId());


                // Unlike deRegister, a service exception shows the receive-data-null text instead
                // of its own message, and the response goes straight to local deregistration.
                new AsyncTask<Void, Void, DeregistrationDataReceive>() {

                    private Exception e;

                    @Override
                    protected DeregistrationDataReceive doInBackground(final Void... params) {

                        try {
                            return AuthServiceClient.degregistration(dataSend);
                        } catch (AuthServiceException | IOException e) {
                            this.e = e;
                        }

                        return null;
                    }


                    @Override
                    protected void onPostExecute(final DeregistrationDataReceive deregDataReceive) {
                        // Both the exception case and a null response show the same
                        // receive-data-null text and stop before any local deregistration.
                        if (this.e != null) {
                            showMessage(getString(R.string.error_msg_text_receive_data_null, ""));
                            return;
                        }

                        if (deregDataReceive == null) {
                            showMessage(getString(R.string.error_msg_text_receive_data_null, ""));
                            return;
                        }

                        // The local FIDO deregistration uses the requests the server returned for
                        // this FIDO id.
                        FidoOperation.doDeregistration(deregDataReceive.getFidoDeregistrationRequests(), new FidoOperationCallback<Void>() {
                            @Override
                            public void operationDone(Void data) {
                                // Both counters are set back to 0 before the wipe, so a later
                                // registration starts with no failures carried over.
                                SharedPreferencesHelper.saveInt("fingerprint_lock_counter", 0, MainActivity.this);
                                SharedPreferencesHelper.saveInt("pin_lock_counter", 0, MainActivity.this);
                                SharedPreferencesHelper.removeAllUserData(MainActivity.this);

                                Log.i(LOG_TAG, "Max attempt, de-registered");
                                SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_text_too_man_failed_dereged)).show(getFragmentManager(), "simpleMessageDialog");
                                mainPageButtonControl();

                            }

                            @Override
                            public void operationException(FidoOperationException e) {
                            }
                        }, MainActivity.this);

                    }
                }.execute();
            }
        }
    }

    /**
     * Asks the server whether this registered user has pending logins and, if so, opens the
     * account selection screen. Every failure or empty answer returns without any message.
     */
    public void performmessageCheck()
    {
        // The guard order matters: root detection finished, not just back from a list or login, a
        // stored registration, and no lock timer running.
        if(!isRootchecked) {
            return;
        }

        // Skips the query on the resume that directly follows a return from login or account
        // selection.
        if(isBackFromList){
            return;
        }

        if(SharedPreferencesHelper.hasUserData(getBaseContext())) {
            final int counter = SharedPreferencesHelper.loadInt("pin_lock_timer", 0, this);
            // A running lockout of 1 to 59 seconds suppresses the query, the same range that
            // blocks login.
            if (counter > 0 && counter < 60) {
                return;
            }

            // get user data from shared preferences
            final SharedPreferencesHelper.UserData userData = SharedPreferencesHelper.getUserData(this);

            if (userData == null) {
                return;
            }

            // The set holds the single stored FIDO id, so the request carries a one-element array.
            Set<String> srvUserIds = new HashSet<>();
            srvUserIds.add(userData.getFidoId());

            final StartLoginDataSend startLoginDataSend = new StartLoginDataSend();
            // The request goes out without a JWT and identifies the user only by the FIDO id.
            startLoginDataSend.setJwt(null);
            startLoginDataSend.setSrvUserIds(srvUserIds.toArray(new String[srvUserIds.size()]));

            new AsyncTask<Void, Void, StartLoginDataReceive>() {

                private Exception e;

                @Override
                protected StartLoginDataReceive doInBackground(final Void... params) {
                    try {
                        return AuthServiceClient.startLogin(startLoginDataSend);
                    } catch (AuthServiceException | IOException e) {
                        this.e = e;
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(final StartLoginDataReceive startLoginDataReceive) {
                    if (this.e != null) {
                        return;
                    }

                    if (startLoginDataReceive == null) {
                        return;
                    }

                    // A blank AuthReqHrefSil or an empty account list means nothing is pending,
                    // and no screen opens.
                    if (CommonUtil.isBlank(startLoginDataReceive.getAuthReqHrefSil())) {
                        return;
                    } else if (startLoginDataReceive.getLoginAccounts() == null || startLoginDataReceive.getLoginAccounts().size() == 0) {
                        return;
                    } else {

                        if (startLoginDataReceive.getLoginAccounts().size() >= 1) {
                            // The whole response is passed to the selection screen under
                            // "loginAccountList". Its result comes back as
                            // REQ_CODE_SELECT_LOGIN_ACCOUNT.
                            Intent startLoginIntent = new Intent(MainActivity.this, SelectLoginAccountActivity.class);
                            startLoginIntent.putExtra("loginAccountList", startLoginDataReceive);
                            startActivityForResult(startLoginIntent, REQ_CODE_SELECT_LOGIN_ACCOUNT);
                        }
                    }
                }

            }.execute();
        }
    }

    /**
     * Shares the "simpleMessageDialog" tag with the other simple message dialogs on this screen.
     */
    protected void showMessage(final String message) {
        final FragmentManager fm = getFragmentManager();
        SimpleMessageDialogFragment.newInstance(message).show(fm, "simpleMessageDialog");
    }

    /**
     * Fetches the app config for the subscriber id held in resources and copies its parameters
     * into the AppConfig singleton. A null or empty parameter list leaves AppConfig unloaded, so
     * the next onStart fetches again.
     */
    private void checkConfig() {

        final MultAccountSwitcherDataSend appdataSend = new MultAccountSwitcherDataSend();
        // The subscriber id comes from a string resource, not from stored user data.
        appdataSend.setSubscriberId(getString(R.string.sub_id));

        new AsyncTask<Void, Void, Result<MultAccountSwitcherDataReceive>>() {

            private Exception e;

            @Override
            protected Result<MultAccountSwitcherDataReceive> doInBackground(final Void... params) {
                try {
                    MultAccountSwitcherDataReceive  appCofignReceive = AuthServiceClient.getAppConfig(appdataSend, getApplicationContext());
                    return new Result<>(appCofignReceive);
                } catch (Exception e) {
                    this.e = e;
                    e.printStackTrace();
                    return new Result<>(e);
                }
            }

            @Override
            protected void onPostExecute(final Result<MultAccountSwitcherDataReceive> receiveAppConfigResult) {

                // Any exception, including a runtime one, is caught in the background and reported
                // here.
                if (e != null) {
                    // The config-not-available dialog, whose OK closes this screen, appears only
                    // when no config has been loaded yet. A config already loaded is kept silently
                    // after a failed refresh.
                    if (!AppConfig.getInstance().isLoaded()) {
                        SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_confignotavailable), new SimpleMessageDialogFragment.OnClickListener() {
                            @Override
                            public void onButtonOKClick() {
                                finish();
                            }

                            @Override
                            public int describeContents() {
                                return 0;
                            }

                            @Override
                            public void writeToParcel(Parcel dest, int flags) {

                            }
                        }).show(getFragmentManager(), "simpleMessageDialog");
                    }
                } else {
                    // A null result, a null value and a server-flagged error are all handled like
                    // an exception.
                    if(receiveAppConfigResult == null || receiveAppConfigResult.getValue() == null ||  receiveAppConfigResult.getValue().isError()){
                        if (!AppConfig.getInstance().isLoaded()) {
                            SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_confignotavailable), new SimpleMessageDialogFragment.OnClickListener() {
                                @Override
                                public void onButtonOKClick() {
                                    finish();
                                }

                                @Override
                                public int describeContents() {
                                    return 0;
                                }

                                @Override
                                public void writeToParcel(Parcel dest, int flags) {

                                }
                            }).show(getFragmentManager(), "simpleMessageDialog");
                        }
                    }else{

                        // Null parameters return without marking the config as loaded.
                        if(receiveAppConfigResult.getValue().getParams() == null){
                            return;
                        }
                        // An empty list also skips setLoaded, so onStart keeps retrying on each
                        // start.
                        if( receiveAppConfigResult.getValue().getParams().size()>0){
                            List<String> paramNameList = new ArrayList<>();
                            List<AppConfigParams> paramsList = receiveAppConfigResult.getValue().getParams();
                            Map<String, String> paramsNameValue = new HashMap<>();
                            // When a name appears twice, HashMap.put keeps the later value.
                            for (AppConfigParams params : paramsList) {
                                paramsNameValue.put(params.getParamName(), params.getParamValue());
                            }

                            // The whole map goes to applyOptions first. The explicit setters below
                            // then run for the keys they know.
                            AppConfig.getInstance().applyOptions(paramsNameValue);

                            // Each parameter sets the AppConfig flag of its name. OPERATION_HISTORY
                            // gates the auth history button, and MAINMENU_DESCRIPTION switches the
                            // main logo and description.
                            if(paramsNameValue.containsKey("MULTI_ACCOUNT")){
                                // Only this flag is also kept on the activity, in
                                // isAddAccountEnable, besides being set on AppConfig.
                                isAddAccountEnable = CommonUtil.isEnabled(paramsNameValue.get("MULTI_ACCOUNT"));
                                AppConfig.getInstance().setMultiAccount(isAddAccountEnable);
                            }

                            if(paramsNameValue.containsKey("REG_BY_BIRTH")){
                                AppConfig.getInstance().setRegByBirth(CommonUtil.isEnabled(paramsNameValue.get("REG_BY_BIRTH")));
                            }

                            if(paramsNameValue.containsKey("MULTI_OTP")){
                                AppConfig.getInstance().setMultiOtp(CommonUtil.isEnabled(paramsNameValue.get("MULTI_OTP")));
                            }

                            if(paramsNameValue.containsKey("OPERATION_HISTORY")){
                                AppConfig.getInstance().setOperationHistory(CommonUtil.isEnabled(paramsNameValue.get("OPERATION_HISTORY")));
                            }

                            if(paramsNameValue.containsKey("MAINMENU_DESCRIPTION")){
                                AppConfig.getInstance().setMainMenuDescription(CommonUtil.isEnabled(paramsNameValue.get("MAINMENU_DESCRIPTION")));
                            }

                            if(paramsNameValue.containsKey("PLATFORM_LOGINS")){
                                AppConfig.getInstance().setPlatformLogins(CommonUtil.isEnabled(paramsNameValue.get("PLATFORM_LOGINS")));
                            }

                            // The UI flags are applied before the config is marked as loaded.
                            // Later starts only call mainUIControl.
                            mainUIControl();

                            // Marks the config as loaded on the singleton, so later onStart calls
                            // skip the fetch.
                            AppConfig.getInstance().setLoaded(true);
                        }
                    }
                }
            }
        }.execute();
    }


    /**
     * Delegates to the default back handling without any extra steps.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inner, non-static receiver, so it can reach this activity's fragment manager and call
     * doLoginAuth. Notifications with the FCM action and a non-blank message become dialogs.
     */
    public class MainActivityBroadcastReceiver extends BroadcastReceiver implements Serializable {

        @Override
        public void onReceive(Context context, Intent intent) {

            // check action
            if (intent.getAction() == null) {
                return;
            }

            // Only the app's own FCM notification action is handled. The filter in regReceiver
            // registers only this action.
            if ("com.telletro.biometric.r2fas.uap.intent.action.FCM_NOTIFICATION".equals(intent.getAction())) {
                String notificationMessage = intent.getStringExtra("OUT_FCM_NOTIFICATION_MESSAGE");
                String notificationType = intent.getStringExtra("OUT_FCM_NOTIFICATION_MESSAGETYPE");

                // check notification message
                if (CommonUtil.isBlank(notificationMessage)) {
                    // A blank notification message produces no dialog.
                    return;
                }

                Log.d(LOG_TAG, "Received from broadcast: " + notificationMessage);


                FragmentManager fm = getFragmentManager();
                // Flushing pending transactions lets findFragmentByTag see a yes/no dialog whose
                // show() was just issued.
                fm.executePendingTransactions();
                // An open yes/no dialog is dismissed first, so only the newest notification asks
                // for an answer.
                final DialogFragment fragment = (DialogFragment) fm.findFragmentByTag("yesNoDialog");
                if (fragment != null) {
                    fragment.dismiss();
                }

                // An "addaccount" type, matched without regard to case, only informs the user.
                // Every other type, a blank one included, asks whether to log in.
                if(!CommonUtil.isBlank(notificationType) && (notificationType.equalsIgnoreCase("addaccount"))){
                    SimpleMessageDialogFragment.newInstance(notificationMessage, new SimpleMessageDialogFragment.OnClickListener() {
                        @Override
                        public void onButtonOKClick() {
                        }

                        @Override
                        public int describeContents() {
                            return 0;
                        }

                        @Override
                        public void writeToParcel(Parcel dest, int flags) {

                        }
                    }).show(getFragmentManager(), "simpleMessageDialog");
                }else {
                    // Tagged "yesNoDialog", so the next notification can find and dismiss it.
                    YesNoDialogFragment.newInstance(notificationMessage, new YesNoDialogFragment.OnClickListener() {

                        @Override
                        public void onButtonYesClick() {
                            // Yes runs the normal login path with all its guards: root,
                            // registration and lock timer.
                            doLoginAuth(findViewById(R.id.buttonLoginAuth));
                        }

                        @Override
                        public void onButtonNoClick() {
                        }

                        @Override
                        public int describeContents() {
                            return 0;
                        }

                        @Override
                        public void writeToParcel(Parcel dest, int flags) {

                        }
                    }).show(getFragmentManager(), "yesNoDialog");
                }

            }
        }
    }


    /**
     * onStart runs before onResume and onPostResume. The config fetch is therefore under way
     * before root detection or the pending-login check begins.
     */
    @Override
    protected void onStart() {

        super.onStart();
        Log.e("MainActivity", "onStart()");
        // The loaded flag lives on the AppConfig singleton, so within one process the config is
        // fetched only until a fetch succeeds.
        if (!AppConfig.getInstance().loaded) {
            checkConfig();
        }else{
            mainUIControl();
        }
    }

    private void getFCMtoken (){
    }

    /**
     * When mainMenuDescription is false, nothing is changed and the layout keeps its default logo
     * and visibility.
     */
    private void mainUIControl(){
        // The mainMenuDescription flag swaps in the alternate logo, shows the description and adds bottom
        // padding.
        if(AppConfig.getInstance().mainMenuDescription){
            ImageView mainLogo =  findViewById(R.id.sinopacLogo);
            mainLogo.setVisibility(View.VISIBLE);
            Drawable myDrawable = getResources().getDrawable(R.drawable.logo);
            mainLogo.setImageDrawable(myDrawable);


            ImageView genCompanyLogo =  findViewById(R.id.gencompanyLogo);
            genCompanyLogo.setVisibility(View.GONE);

            TextView miandesc = findViewById(R.id.miandesc);
            miandesc.setVisibility(View.VISIBLE);

            ConstraintLayout mainlayout = findViewById(R.id.constainerlayout);
            // The value passed to setPadding is in pixels, so the 20-pixel bottom padding doesn't
            // scale with screen density.
            mainlayout.setPadding(0,0,0,20);
        }
    }
    /**
     * A registered user sees login, plus history when operationHistory is set. Anyone else sees only
     * register. The progress bar is hidden in both cases.
     */
    private void mainPageButtonControl(){
        if (SharedPreferencesHelper.hasUserData(this)) {
            ProgressBar progressBar = findViewById(R.id.regOrLoginProgress);
            progressBar.setVisibility(View.GONE);
            Button buttonRegister = findViewById(R.id.buttonRegister);
            buttonRegister.setVisibility(View.GONE);
            Button buttonLoginAuth = findViewById(R.id.buttonLoginAuth);
            buttonLoginAuth.setVisibility(View.VISIBLE);
            // In the registered branch, when the flag is false the history button keeps whatever
            // visibility it already had.
            if(AppConfig.getInstance().operationHistory){
                Button buttonAuthHistory = findViewById(R.id.buttonAuthHistory);
                buttonAuthHistory.setVisibility(View.VISIBLE);
            }
        } else {
            ProgressBar progressBar = findViewById(R.id.regOrLoginProgress);
            progressBar.setVisibility(View.GONE);
            Button buttonRegister = findViewById(R.id.buttonRegister);
            buttonRegister.setVisibility(View.VISIBLE);
            Button buttonLoginAuth = findViewById(R.id.buttonLoginAuth);
            buttonLoginAuth.setVisibility(View.GONE);
            Button buttonAuthHistory = findViewById(R.id.buttonAuthHistory);
            buttonAuthHistory.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPostResume() {

        super.onPostResume();

        // Root detection starts only on the first post-resume of this instance, because rootDetectionCount goes
        // from 0 to 1 here. Later resumes skip it, and isRootchecked stays false until its result
        // comes back.
        if(rootDetectionCount == 0) {
            Intent startLoginIntent = new Intent(MainActivity.this, RootDetectionActivity.class);
            startActivityForResult(startLoginIntent, ACTIVITY_REQUEST_CODE_ROOTDETECTION);
            rootDetectionCount++;
        }
        // Runs on every post-resume, the first included, before the root detection result has
        // arrived.
        checknoFingerPrintadded();

    }

    /**
     * Every resume makes a new receiver and registers it on the application context. Any
     * registration exception is swallowed, so a failure only means no notification dialogs.
     */
    public void regReceiver(){
        receiver = new MainActivityBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telletro.biometric.r2fas.uap.intent.action.FCM_NOTIFICATION");
        try {
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
            ContextCompat.registerReceiver(getApplicationContext(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            Log.i(LOG_TAG, "receiver created");
        } catch (Exception e) {

        }
    }

    /**
     * Unregisters the receiver most recently stored in the field. The exception thrown for a
     * receiver that isn't registered is swallowed.
     */
    public void deregReceiver(){
        try {
            // The receiver was registered on the application context, so it has to be unregistered
            // on that same context.
            getApplicationContext().unregisterReceiver(receiver);
            Log.i(LOG_TAG, "receiver destroyed");
        } catch (Exception e) {

        }
    }

    /**
     * Shows the countdown dialog, then starts a timer of couter seconds only when none is running.
     * Each tick writes the remaining whole seconds to pin_lock_timer, and the finish writes 0.
     */
    private void showCountDownMsg(int couter){

        final DialogFragment fragment = CountdownDialogFragment.newInstance();
        // The dialog is shown on every call, even when the timer from an earlier call keeps
        // counting.
        fragment.show(getFragmentManager(), "CountdownDialogFragment");

        // A second call while a timer runs doesn't restart it, and the earlier timer's remaining
        // time stands.
        if(!counterRunning){

            counterRunning = true;

            // couter*1000 turns seconds into milliseconds, with ticks every 1000 ms. For example,
            // 45 gives a 45000 ms timer.
            new CountDownTimer(couter*1000, 1000) {

                public void onTick(long millisUntilFinished) {

                    // Integer division truncates. 44300 ms left is stored as 44, so stored values
                    // step down by one each second.
                    SharedPreferencesHelper.saveInt("pin_lock_timer",(int)(millisUntilFinished / 1000),getApplicationContext());
                }
                public void onFinish() {
                    counterRunning = false;
                    // Writing 0 ends the lockout. The 1 to 59 guards in login, history and
                    // performmessageCheck then let the user through.
                    SharedPreferencesHelper.saveInt("pin_lock_timer",0,getApplicationContext());
                }
            }.start();
        }
    }
}

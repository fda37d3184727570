/*
 * Runs the screen where the user types the six-digit code from an SMS to add an account. Key-pad
 * buttons feed enterDigit, which fills the pin buffer, shows it masked and hands the full code to
 * VerifyOtpPresenter. The presenter answers through the AddAccountNavigator methods: show success,
 * go back, or end the activity with an error. onViewCreated reads the account number, partial
 * document id and either birthday or username from the arguments, and the presenter later reads
 * them through the getters. onCreate must run first, because it builds the presenter and the
 * buffer that the listeners use.
 */
package com.telletro.biometric.r2fas.uap.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;

import com.telletro.biometric.r2fas.uap.R;
import com.telletro.biometric.r2fas.uap.authservice.ContactList;
import com.telletro.biometric.r2fas.uap.base.BaseFragment;
import com.telletro.biometric.r2fas.uap.databinding.SmsVerificationBinding;
import com.telletro.biometric.r2fas.uap.logging.AppConfig;

import java.util.Arrays;
import java.util.List;

public class VerifyOtpFragment extends BaseFragment<SmsVerificationBinding, VerifyOtpPresenter> implements AddAccountNavigator {
    SmsVerificationBinding binding;
    String accountNum;
    String userHkid;
    String birthday;
    String username;

    public String getAccountNum() {
        return accountNum;
    }

    public String getUserHkid() {
        return userHkid;
    }

    public String getUsername() {
        return username;
    }

    public String getBirthday() {
        return birthday;
    }

    /**
     * Six-slot buffer for the typed code. Empty slots hold '_', so String.valueOf(pin) is always
     * six characters long, even mid-entry.
     */
    private char[] pin;
    /**
     * Maps a key value to its character by index, so enterDigit(7) stores digits[7], which is '7'.
     */
    private char[] digits;
    /**
     * Number of filled slots, from 0 to 6, which is also the index of the next slot to fill.
     */
    private int pinLength;
    VerifyOtpPresenter presenter;

    /**
     * Filled by showContacts only when multiOtp is on, and left null otherwise.
     */
    public List<ContactList> contacts;

    /**
     * Starts with the entry layout shown and the success and done layouts hidden; clearError
     * reverses this after a successful check.
     */
    private void bindListeners() {
        binding.smsLayout.setVisibility(View.VISIBLE);
        binding.smsSuccessLayout.setVisibility(View.GONE);
        binding.doneLayout.setVisibility(View.GONE);

        binding.keyPadOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOtp();
            }
        });
        binding.resendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUpdateSMS(v);
            }
        });
        binding.keyPad1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressKey1();
            }
        });
        binding.keyPad2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressKey2();
            }
        });
        binding.keyPad3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressKey3();
            }
        });
        binding.keyPad4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressKey4();
            }
        });
        binding.keyPad5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressKey5();
            }
        });
        binding.keyPad6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressKey6();
            }
        });
        binding.keyPad7Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressKey7();
            }
        });
        binding.keyPad8Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressKey8();
            }
        });
        binding.keyPad9Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressKey9();
            }
        });
        binding.keyPad0Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressKey0();
            }
        });
        binding.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeletePressed();
            }
        });
        binding.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Counts a digit after enterDigit has stored it. The first digit changes the delete label from
     * Cancel to Del, and the sixth enables OK. At six nothing happens, so the count cannot pass
     * the buffer size.
     */
    private void pushDigit() {
        if (6 > pinLength) {
            if (pinLength == 0) {
                binding.deleteButton.setText(getString(R.string.button_text_keypad_del));
            }
            pinLength++;
            if(pinLength > 5) {
                binding.keyPadOkButton.setEnabled(true);
            }
        }
    }
    /**
     * Mirror of pushDigit: leaving six disables OK, and dropping to zero restores the Cancel
     * label, which onDeletePressed then treats as leaving the screen.
     */
    private void popDigit() {
        if (pinLength > 0) {
            if(pinLength > 5) {
                binding.keyPadOkButton.setEnabled(false);
            }
            pinLength--;
            if (pinLength == 0) {
                binding.deleteButton.setText(getString(R.string.cancel));
            }
        }
    }

    private void initPin() {
        digits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        pin = new char[6];
        Arrays.fill(pin, '_');
        pinLength = 0;
    }

    /**
     * Joins each contact's text with a trailing newline, so contacts A and B give "A\nB\n". With
     * no list in the arguments, the text view keeps whatever it already showed.
     */
    private void showContacts() {

        Bundle bundle = getArguments();
        contacts = bundle.getParcelableArrayList(AddAccountFragment.CONTACT_LIST_KEY);
        String resultStr = "";
        if (contacts != null) {
            for (ContactList contact : contacts
            ) {
                resultStr += (contact.getContact() + "\n");
            }
            binding.nameListText.setText(resultStr);
        }
    }

    private void refreshPinDisplay() {
        String pinDisplay = maskPin(String.valueOf(pin));
        binding.otpEditText.setText(pinDisplay);
    }

    /**
     * Strips the '_' placeholders and emits one bullet per remaining character, so "12____"
     * becomes two bullets. Null gives an empty string.
     */
    private String maskPin(String pin) {
        if (pin == null) return "";
        String maskedPin = "";
        pin = pin.replace("_", "");
        for (int i = 0; i < pin.length(); ++i) {
            maskedPin = maskedPin.concat("\u2022");
        }
        return maskedPin;
    }

    /**
     * Stores the digit at slot pinLength, redraws, and then counts it. The display depends only on
     * the buffer, so it shows the new digit even before the count changes. Reaching six disables
     * OK and submits at once, without waiting for OK.
     */
    private void enterDigit(int value) {

        // Keeps the write inside the six-slot array when the count is already at six.
        if (pinLength <= 5) {
            pin[pinLength] = digits[value];
        }
        refreshPinDisplay();
        pushDigit();

        if (pinLength == 6) {
            binding.keyPadOkButton.setEnabled(false);
            submitOtp();
        }

    }

    public void pressKey0() {
        enterDigit(0);
    }

    public void pressKey1() {
        enterDigit(1);
    }

    public void pressKey2() {
        enterDigit(2);
    }

    public void pressKey3() {
        enterDigit(3);
    }

    public void pressKey4() {
        enterDigit(4);
    }

    public void pressKey5() {
        enterDigit(5);
    }

    public void pressKey6() {
        enterDigit(6);
    }

    public void pressKey7() {
        enterDigit(7);
    }

    public void pressKey8() {
        enterDigit(8);
    }

    public void pressKey9() {
        enterDigit(9);
    }

    @Override
    public int getBindingVariable() {
        // data binding variable id of the view model
        return 3;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_verifyotp;
    }

    @Override
    public VerifyOtpPresenter createViewModel() {
        return presenter;
    }

    /**
     * Called by the presenter after each resend result code. Resets the buffer and the count, but
     * leaves the delete label and OK state as they were.
     */
    public void clearPin() {
        Arrays.fill(pin, '_');
        refreshPinDisplay();
        pinLength = 0;
    }

    /**
     * 60000 ms in 1000 ms ticks, with the seconds left shown on the label, for example 59000 ms
     * shows "(59)". The button stays disabled and grey until onFinish.
     */
    public void startResendCountdown() {
        Button resendBtn = binding.resendSmsButton;
        resendBtn.setEnabled(false);
        resendBtn.setTextColor(getResources().getColor(R.color.color_button_disabled));
        CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The timer keeps running after the fragment is detached, so UI updates are
                // skipped once it no longer has an activity.
                if (getActivity() != null && isAdded()) {
                    resendBtn.setText(getString(R.string.text_register_step2_resend_otp) + " (" + millisUntilFinished / 1000 + ")");
                }
            }

            @Override
            public void onFinish() {
                if (getActivity() != null && isAdded()) {
                    resendBtn.setText(getString(R.string.text_register_step2_resend_otp));
                    resendBtn.setTextColor(getResources().getColor(R.color.blue));
                    resendBtn.setEnabled(true);
                }
            }
        }.start();
    }

    /**
     * Sends the whole buffer text. The OK button is only enabled at six digits, and enterDigit
     * also submits at six.
     */
    public void submitOtp() {

        String otp = String.valueOf(pin);

        this.presenter.verifyOtp(otp);
    }

    /**
     * Called by the presenter for resend results 0 and 1; nothing more happens here.
     */
    @Override
    public void navigateToConfirmation() {
    }

    @Override
    public void goBack() {
        getActivity().onBackPressed();
    }


    /**
     * Starts the resend request and shows the notice at once, without waiting for a reply. The
     * countdown restarts only when the presenter receives a result code.
     */
    public void doUpdateSMS(View view) {
        presenter.resendOtp();
        String mess = getString(R.string.text_register_step2_resend_toast_mess);
        showMessageDialog(mess);
    }

    /**
     * Hands the exception back to the launching activity under the "OUT_EXCEPTION" extra with
     * result code 10020, then closes it. The presenter can pass null here when it got no reply or
     * an unknown code.
     */
    @Override
    public void showError(Exception exc) {
        Intent newIntent = new Intent();
        newIntent.putExtra("OUT_EXCEPTION", exc);
        getActivity().setResult(10020, newIntent);
        getActivity().finish();
    }

    /**
     * Called on verify result 0: swaps the entry layout for the success and done layouts.
     */
    @Override
    public void clearError() {

        binding.smsLayout.setVisibility(View.GONE);
        binding.smsSuccessLayout.setVisibility(View.VISIBLE);
        binding.doneLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The presenter gets this fragment as both its view and its navigator. The buffer is prepared
     * before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new VerifyOtpPresenter(this.getContext(), this);
        presenter.setNavigator(this);
        initPin();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding = getBinding();
        binding.setViewModel(presenter);
        bindListeners();
        // Only one of birthday or username is read, depending on regByBirth, and the other stays
        // null. resendOtp checks the same flag to pick which one to send.
        accountNum = getArguments().getString("accountNum");
        userHkid = getArguments().getString("userhkid");
        if (AppConfig.getInstance().regByBirth) {
            birthday = getArguments().getString("birthday");
        } else {
            username = getArguments().getString("username");
        }


        // The resend button starts locked for 60 seconds, the same as after a resend, and the
        // notice is shown once.
        startResendCountdown();
        String mess = getString(R.string.text_register_step2_resend_toast_mess);
        showMessageDialog(mess);

        if (AppConfig.getInstance().multiOtp) {
            showContacts();
        }
    }

    /**
     * With nothing typed, the button reads Cancel and leaves the screen. Otherwise popDigit lowers
     * the count first, so pinLength then points at the last filled slot; for example, with three
     * digits slot 2 is reset to '_'.
     */
    public void onDeletePressed() {
        if (pinLength == 0) {
            getActivity().onBackPressed();
        } else {
            popDigit();
            pin[pinLength] = '_';
            refreshPinDisplay();
        }
    }

}

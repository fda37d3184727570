package com.telletro.biometric.r2fas.uap.account;

import android.content.Intent;
import android.text.TextUtils;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telletro.biometric.r2fas.uap.MainActivity;
import com.telletro.biometric.r2fas.uap.R;
import com.telletro.biometric.r2fas.uap.authservice.ContactList;
import com.telletro.biometric.r2fas.uap.base.BaseFragment;
import com.telletro.biometric.r2fas.uap.databinding.AddAccountBinding;
import com.telletro.biometric.r2fas.uap.logging.AppConfig;
import com.telletro.biometric.r2fas.uap.util.CommonUtil;
import com.tsongkha.spinnerdatepicker.DatePicker;

import java.util.ArrayList;

/**
 * Screen for linking another account. The account number and the userIdEdit value are always
 * collected. A birth date is collected when regByBirth is set, and a username otherwise. It
 * also receives the date picker's onDateSet callback.
 */
public class AddAccountFragment extends BaseFragment<AddAccountBinding, AddAccountPresenter> implements AddAccountNavigator, com.tsongkha.spinnerdatepicker.DatePickerDialog.OnDateSetListener {

    AddAccountPresenter presenter;
    AddAccountBinding binding;
    public String accountNo;
    public String username;
    public String userHkid;
    private int currentYear;
    private int currentDay;
    static public String CONTACT_LIST_KEY = "contactListKEY";
    View.OnClickListener birthDateClickListener;
    private int currentMonth;
    String birthday = "";
    String formattedBirthDate = "";
    public ArrayList<ContactList> contactList;

    /**
     * Switches the form between two modes. RegByBirth mode shows the birthday rows and hides the
     * username input and title; the other mode does the reverse. The current date fields are set
     * only in the regByBirth branch, which is the only branch that makes the picker reachable.
     */
    private void updateViewVisibility(){
        if(AppConfig.getInstance().regByBirth){
            currentYear = CommonUtil.getCurrentYear();
            currentDay = CommonUtil.getCurrentDay();
            currentMonth = CommonUtil.getCurrentMonth();

            // One shared listener, so tapping the label, description or value all open the same
            // picker.
            birthDateClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseBirthDate(v);
                }
            };
            binding.birthdayDesc.setVisibility(View.VISIBLE);
            binding.addAccountDesc.setVisibility(View.VISIBLE);
            binding.birthday.setVisibility(View.VISIBLE);
            binding.birthdayDivider.setVisibility(View.VISIBLE);
            binding.birthdayDesc.setOnClickListener(birthDateClickListener);
            binding.addAccountDesc.setOnClickListener(birthDateClickListener);
            binding.birthday.setOnClickListener(birthDateClickListener);

            binding.usernameEdit.setVisibility(View.GONE);
            binding.titleText.setVisibility(View.GONE);



        } else {
            binding.birthdayDesc.setVisibility(View.GONE);
            binding.addAccountDesc.setVisibility(View.GONE);
            binding.birthday.setVisibility(View.GONE);
            binding.birthdayDivider.setVisibility(View.GONE);

            binding.usernameEdit.setVisibility(View.VISIBLE);
            binding.titleText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts MainActivity with the message under OUT_ERROR_MESSAGE and request code 10010, then
     * finishes the host activity so it leaves the back stack.
     */
    private void returnToMainWithError(String msg, Exception e) {
        Intent i = new Intent(getActivity(), MainActivity.class);
        i.putExtra("OUT_ERROR_MESSAGE", msg);
        getActivity().startActivityForResult(i, 10010);
        getActivity().finish();
    }

    public static AddAccountFragment newInstance() {
        Bundle args = new Bundle();
        AddAccountFragment fragment = new AddAccountFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the spinner picker from the given start date and style, together with the current
     * date captured in updateViewVisibility.
     */
    void showBirthDatePicker(int year, int month, int dayOfMonth , int style) {

        com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder builder = new com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder();

        builder.context(getContext());

        builder.callback(this);
        builder.spinnerTheme(style);
        builder.defaultDate(year, month, dayOfMonth);
        builder.maxDate(currentYear,currentMonth,currentDay);
        builder.build().show();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter must exist before onViewCreated binds it to the layout and before
        // createViewModel returns it.
        presenter = new AddAccountPresenter(getActivity().getApplicationContext(), this);
        presenter.setNavigator(this);
    }

    /**
     * Builds the compact birthday string: the first argument, then month and day, each zero-padded
     * to two digits. Arguments 1990, 2, 5 give "19900305".
     */
    @Override
    public void onDateSet(DatePicker datePicker, int day, int month, int dayOfMonth) {
        // The picker reports months from 0, so shift to 1–12 before padding and formatting.
        month++;

        StringBuilder builder = new StringBuilder(8);
        builder.append(day);
        if (month < 10) {
            builder.append("0");
        }
        builder.append(month);
        if (dayOfMonth < 10) {
            builder.append("0");
        }
        builder.append(dayOfMonth);
        birthday = builder.toString();
        // The formatted text is only displayed; the compact birthday string is what gets sent.
        formattedBirthDate = CommonUtil.getformatedDate(day, month, dayOfMonth);
        binding.addAccountDesc.setText(formattedBirthDate);
    }

    @Override
    public int getBindingVariable() {
        return 3;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_add_account;
    }

    @Override
    public AddAccountPresenter createViewModel() {
        return presenter;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding = getBinding();
        binding.setViewModel(presenter);
        updateViewVisibility();
    }

    /**
     * The account number and userIdEdit checks always apply. The birthday check applies only in
     * regByBirth mode, and the username only otherwise. Calling the getters also refreshes the
     * public fields that navigateToConfirmation later reads.
     */
    public boolean isInputValid() {

            if (TextUtils.isEmpty(getAccountNo())) {
                return false;
            }
            if (TextUtils.isEmpty(birthday) && AppConfig.getInstance().regByBirth) {
                return false;
            }
            if (TextUtils.isEmpty(getUserHkid())) {
                return false;
            }

        // In regByBirth mode the username result is ignored.
        return !TextUtils.isEmpty(getUsername()) || AppConfig.getInstance().regByBirth;
    }

    @Override
    public void goBack() {
        getActivity().onBackPressed();
    }

    /**
     * Passes the values cached by the getters during validation and submission. Birthday or
     * username is chosen by the same regByBirth flag as the form.
     */
    @Override
    public void navigateToConfirmation() {
        Fragment fragment = new VerifyOtpFragment();
        Bundle bundle = new Bundle();
        bundle.putString("accountNum", accountNo);
        bundle.putString("userhkid", userHkid);
        if(AppConfig.getInstance().regByBirth){
            bundle.putString("birthday", birthday);
        } else {
            bundle.putString("username", username);
        }

        // The contact list is attached only with multiOtp set and after a response has set it.
        if(AppConfig.getInstance().multiOtp && contactList!=null) {
            bundle.putParcelableArrayList(CONTACT_LIST_KEY,
                    contactList);
        }
        fragment.setArguments(bundle);

        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.fragment_container, fragment);
        trans.commit();
    }

    @Override
    public void showError(Exception e) {
        returnToMainWithError("", e);
    }

    @Override
    public void clearError() {

    }

    public void chooseBirthDate(View view) {
        // The picker starts eighteen years before the current date.
        showBirthDatePicker(currentYear-18, currentMonth, currentDay, R.style.DatePickerSpinner);
    }

    public String getAccountNo() {
        // Trimmed and upper-cased, and stored so the same value reaches the request and the next
        // screen.
        accountNo = binding.accountNumberEdit.getText().toString();
        accountNo = accountNo.toUpperCase().trim();
        return accountNo;
    }

    public String getUsername() {
        username = binding.usernameEdit.getText().toString();
        username = username.toUpperCase().trim();
        return username;
    }

    public String getUserHkid() {
        // Taken exactly as typed, with no trimming or case change, unlike the account number and
        // username.
        userHkid = binding.userIdEdit.getText().toString();
        return userHkid;
    }
}

package com.telletro.biometric.r2fas.uap;

import android.os.Bundle;

import com.telletro.biometric.r2fas.uap.account.AddAccountFragment;
import com.telletro.biometric.r2fas.uap.base.BaseActivity;

/**
 * Hosts the add-account steps: AddAccountFragment, which replaces itself with VerifyOtpFragment in
 * the same container.
 */
public class AddAccountActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, AddAccountFragment.newInstance()).commit();
        }
    }
}

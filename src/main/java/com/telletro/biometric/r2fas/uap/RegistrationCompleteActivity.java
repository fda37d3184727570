/*
 * Shows the completion layout, then returns RESULT_OK to the screen that started it and closes
 * once doDone runs.
 */
package com.telletro.biometric.r2fas.uap;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Last registration step: tells the user the device is registered.
 */
public class RegistrationCompleteActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_complete);
    }

    /**
     * The result is set before finish so the caller receives RESULT_OK instead of the default
     * RESULT_CANCELED.
     */
    public void doDone(View view) {
        setResult(RESULT_OK);
        finish();
    }
}

package com.telletro.biometric.r2fas.uap.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Host of the BaseFragment screens; a BaseFragment shows its dialogs through the host it attached to.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Called by a BaseFragment when it attaches to this activity.
     */
    public void onFragmentAttached() {
    }
}

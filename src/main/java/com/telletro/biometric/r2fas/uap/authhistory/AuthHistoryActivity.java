/*
 * Hosts the authentication-history screen. onCreate sets the layout, initialises AuthServiceClient
 * and then starts FidoOperation.init with this activity as the callback; success adds an
 * AuthHistoryFragment, and failure shows the error text in a dialog.
 */
package com.telletro.biometric.r2fas.uap.authhistory;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.telletro.biometric.r2fas.uap.FidoOperation;
import com.telletro.biometric.r2fas.uap.FidoOperationCallback;
import com.telletro.biometric.r2fas.uap.FidoOperationException;
import com.telletro.biometric.r2fas.uap.R;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceClient;
import com.telletro.biometric.r2fas.uap.base.BaseActivity;
import com.telletro.biometric.r2fas.uap.fragment.SimpleMessageDialogFragment;

/**
 * Shows the history list only once FidoOperation.init reports back through operationDone; until
 * then the fragment container stays empty, and a failed init is told in a dialog.
 */
public class AuthHistoryActivity extends BaseActivity implements FidoOperationCallback<Void> {

    /**
     * Stays null until operationDone runs showFragment.
     */
    AuthHistoryFragment fragment;

    public void onBack(View view) {
        // Hands result code 3 back to whichever activity started this one, then closes the screen.
        setResult(3);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_history);
        // Runs before FidoOperation.init, so the client is already set up by the time
        // operationDone adds the fragment whose presenter calls it.
        AuthServiceClient.init(AuthHistoryActivity.this);
        FidoOperation.init(AuthHistoryActivity.this, this);
    }


    private void showFragment() {
        fragment = AuthHistoryFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Uses add rather than replace, so each operationDone call puts one more fragment into the
        // container.
        transaction.add(R.id.fragment_container, fragment);
        transaction.commit();
    }


    @Override
    public void operationDone(Void result) {
        showFragment();
    }

    @Override
    public void operationException(FidoOperationException exception) {
        // Uses the framework fragment manager, not the support one used by showFragment.
        SimpleMessageDialogFragment.newInstance(exception.getErrorMessage()).show(getFragmentManager(), "simpleMessageDialog");
    }
}

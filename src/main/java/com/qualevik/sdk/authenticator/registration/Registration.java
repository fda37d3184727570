package com.qualevik.sdk.authenticator.registration;

import android.content.Context;

import com.qualevik.sdk.authenticator.core.CaptureController;

/**
 * Registration tracking for a re-enrolling controller. The controller keeps all the state it
 * needs, so this only records which controller it belongs to.
 */
public class Registration {

    private final Context context;
    private final CaptureController controller;

    public Registration(Context context, CaptureController controller) {
        this.context = context;
        this.controller = controller;
    }
}

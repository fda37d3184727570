package com.qualevik.sdk.authenticator.registration;

import android.content.Context;

import com.qualevik.sdk.authenticator.core.CaptureController;

/**
 * Registration tracking for a re-enrolling controller. The controller keeps all the state it
 * needs, so there is nothing to record here.
 */
public class Registration {

    public Registration(Context context, CaptureController controller) {
    }
}

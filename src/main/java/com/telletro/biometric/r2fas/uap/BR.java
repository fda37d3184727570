package com.telletro.biometric.r2fas.uap;

/**
 * Ids of the data-binding variables, as the binding classes' setVariable switches on them.
 */
public class BR {
    public static final int _all = 0;

    public static final int eventModel = 1;

    public static final int otpModel = 2;

    public static final int viewModel = 3;
}

/*
 * Re-records the current fingerprint baseline for both change detectors. The keystore-based one is
 * refreshed on API 23 and later when USE_FINGERPRINT is granted. The Spass-based one is refreshed
 * when the manufacturer name matches "samsung". The two checks are independent, so both can run on
 * one device.
 */
package com.telletro.biometric.r2fas.uap.task;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class UpdateFingerPrint {
    private Context mContext;
    private final String mKeyName;
    private final boolean mInvalidatedByBiometricEnrollment;
    private final String SAMSUNG = "samsung";

    public UpdateFingerPrint(Context mContext, String mKeyName,
                             boolean mInvalidatedByBiometricEnrollment) {
        this.mContext = mContext;
        this.mKeyName = mKeyName;
        this.mInvalidatedByBiometricEnrollment = mInvalidatedByBiometricEnrollment;
    }


    public void process() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
            new IsFingerPrintChangedTask(mContext).refresh();
        }
        // matches() requires the whole lower-cased manufacturer string to equal the pattern, so a
        // longer name does not pass.
        if (Build.MANUFACTURER.toLowerCase().matches(SAMSUNG)) {
            new IsFingerPrintChangedSamsungTask(mContext).refresh();
        }
    }
}

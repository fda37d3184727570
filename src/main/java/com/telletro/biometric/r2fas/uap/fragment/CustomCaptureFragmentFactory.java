package com.telletro.biometric.r2fas.uap.fragment;

import com.qualevik.sdk.authenticator.b_2;
import com.qualevik.sdk.authenticator.f;
import com.telletro.biometric.r2fas.uap.logging.AppLog;

/**
 * Supplies the app's own fragments for standard fingerprint and passcode. Every other factor and
 * type combination uses the superclass choice.
 */
public class CustomCaptureFragmentFactory extends f {

    @SuppressWarnings("unchecked")
    @Override
    public Class<?> getAuthenticationFragment(b_2.b_3 factor, b_2.h type) {
        AppLog.info("CCFragmentFactory", "getAuthenticationFragment");
        if (factor == b_2.b_3.FINGERPRINT && type == b_2.h.STANDARD) {
            return CustomFingerprintFragment.class;

        } else if (factor == b_2.b_3.PASSCODE && type == b_2.h.STANDARD) {
            return CustomAuthPasscodeFragment.class;
        }

        return super.getAuthenticationFragment(factor, type);
    }

    /**
     * Registration uses its own fingerprint and passcode classes, separate from the authentication
     * ones.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Class<?> getRegistrationFragment(b_2.b_3 factor, b_2.h type) {
        AppLog.info("CCFragmentFactory", "getRegistrationFragment");
        if (factor == b_2.b_3.FINGERPRINT && type == b_2.h.STANDARD) {
            return CustomRegFingerprintFragment.class;
        } else if (factor == b_2.b_3.PASSCODE && type == b_2.h.STANDARD) {
            return CustomRegPasscodeFragment.class;
        }

        return super.getRegistrationFragment(factor, type);
    }
}

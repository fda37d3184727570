/*
 * Signs with a stored key pair only after the user passes a biometric prompt. The constructor
 * picks an authenticator and adjusts the key properties. The authenticate method resets the
 * failure count, gets a Signature for the key and hands it to the authenticator, then signs once
 * the authenticator reports success. Outcomes reach the caller through AuthenticationCallback, and
 * cancel stops a pending prompt.
 */
package com.qualevik.sdk.device;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import com.qualevik.sdk.device.fingerprint.AuthCallback;
import com.qualevik.sdk.device.fingerprint.Authenticator;
import com.qualevik.sdk.device.fingerprint.AuthenticatorFactory;
import com.qualevik.sdk.device.fingerprint.SamsungFingerprintAuthenticator;

import java.security.Signature;

public class BiometricSigner extends KeyPairSigner {

    /**
     * The options passed to the constructor, or an empty bundle when none are; the prompt reads
     * them.
     */
    private Bundle options = new Bundle();
    /**
     * Counts failed attempts within the current authenticate call; each new call starts again at
     * zero.
     */
    private int failedAttempts = 0;
    private Authenticator fingerprintHandler;

    public BiometricSigner(Fragment fragment, String keyName, int keyProperties, Bundle options) throws Exception {
        this(fragment.getContext(), fragment, keyName, keyProperties, options);
    }

    public BiometricSigner(Context context, LifecycleOwner owner, String keyName, int keyProperties, Bundle options) throws Exception {
        // Unless the legacy check applies, the bit value 4 is ORed into the key properties before
        // the parent builds the key.
        super(context, keyName, requiresLegacyCompat(context) ? keyProperties : keyProperties | 4, options);
        if (options != null) {
            this.options = options;
        }
        // The lifecycle owner is passed to the factory here, whereas the legacy check and the
        // static helpers create authenticators with a null owner.
        this.fingerprintHandler = AuthenticatorFactory.create(context, owner);
        if (this.fingerprintHandler == null) {
            throw new UnsupportedOperationException("No biometrics support");
        }
    }

    // Work-around for ASUS devices on Android O and for Samsung authenticators
    private static boolean requiresLegacyCompat(Context context) {
        // Checks the manufacturer string and then the authenticator type. A match leaves the
        // caller's key properties unchanged.
        boolean isAsus = Build.MANUFACTURER.toLowerCase().contains("asus");
        boolean isAndroidO = Build.VERSION.SDK_INT == Build.VERSION_CODES.O;
        if (isAsus && isAndroidO) {
            return true;
        }
        Authenticator authenticator = AuthenticatorFactory.create(context, null);
        return authenticator != null && authenticator instanceof SamsungFingerprintAuthenticator;
    }

    public static boolean hasEnrolledFingerprints(Context context) {
        Authenticator fingerprintHandler = AuthenticatorFactory.create(context, null);
        return fingerprintHandler != null && fingerprintHandler.hasEnrolledFingerprints();
    }

    public static boolean isHardwareDetected(Context context) {
        Authenticator fingerprintHandler = AuthenticatorFactory.create(context, null);
        return fingerprintHandler != null && fingerprintHandler.isHardwareDetected();
    }

    public synchronized void authenticate(final AuthenticationCallback callback) throws Exception {
        failedAttempts = 0;

        // With no keys, the callback receives error 1005 and no prompt is shown.
        if (!hasKeys()) {
            callback.onError(1005, getResourceString(R.string.error_no_keys));

        } else {
            // The same Signature object that is given to the prompt is the one signed after
            // success.
            final Signature signature = this.keyProvider.getSignature(getKeyName());
            fingerprintHandler.authenticate(signature, options, new AuthCallback() {
                @Override
                public void onSucceeded() {
                    BiometricSigner.this.signWithCallback(signature, callback);
                }

                @Override
                public void onFailed() {
                    // Runs on each rejected attempt, so the caller sees 1, 2, 3 and so on until
                    // authenticate is called again.
                    failedAttempts++;
                    callback.onAttemptFailed(failedAttempts);
                }

                @Override
                public void onError(int code, CharSequence message) {
                    if (message != null) {
                        Log.i(Class.class.getName(), message.toString());
                    }
                    callback.onError(code, message);
                }
            });
        }
    }

    /**
     * Asks the authenticator to stop the current prompt.
     */
    public synchronized void cancel() {
        if (fingerprintHandler != null) {
            fingerprintHandler.cancel();
        }
    }
}

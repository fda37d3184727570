/*
 * Checks that FingerprintManagerAuthenticator hands the fingerprint sensor's results to its
 * callback in order. The shadow manager is set to report hardware with one enrolled fingerprint,
 * the authenticator is started with null for its first two arguments, and a rejected attempt
 * followed by a match must reach the callback as failed then succeeded, with no error.
 */
package com.qualevik.sdk.device.fingerprint;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FingerprintManagerAuthenticatorTest {

    @Test
    public void reportsRejectedFingerThenMatch() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        List<String> events = new ArrayList<>();

        FingerprintManagerAuthenticator authenticator = new FingerprintManagerAuthenticator(context);
        authenticator.authenticate(null, null, new AuthCallback() {
            @Override
            public void onError(int errorCode, CharSequence errString) {
                events.add("error " + errorCode);
            }

            @Override
            public void onFailed() {
                events.add("failed");
            }

            @Override
            public void onSucceeded() {
                events.add("succeeded");
            }
        });
        // The assertion follows without running the looper, so both callbacks must arrive during
        // these two calls.
        sensor.authenticationFails();
        sensor.authenticationSucceeds();

        assertEquals(List.of("failed", "succeeded"), events);
    }
}

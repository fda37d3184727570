/*
 * Checks the fingerprint authenticator end to end under Robolectric. The shadowed biometric
 * manager reports that it can authenticate, registration and verification each open the capture
 * screen, and touchSensor completes the biometric prompt that screen raises. The key store type
 * reported after enrolment is reused for signing and for verification.
 */
package com.qualevik.sdk.authenticator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.hardware.biometrics.BiometricManager;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.AuthenticatorInstance.VerificationFactor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class FingerprintAuthenticatorTest extends SdkTestSupport {

    @Override
    protected void setUpDevice() {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
    }

    /** The user touches the sensor with an enrolled finger once the prompt is up. */
    private static void touchSensor() {
        // The prompt exists only once the capture screen has raised it, so success is signalled
        // only after a current prompt appears.
        waitUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    }

    @Test
    public void enrolsAndVerifiesWithTheSensor() throws Exception {
        AuthenticatorInstance fingerprint = authenticator(VerificationFactor.FINGERPRINT);
        Events enrolled = new Events();
        fingerprint.register("fingerkey", new Bundle(), enrolled);
        openCapture();
        touchSensor();
        waitUntil(() -> enrolled.messages.contains("fingerkey"));
        // The key store type is read from the extras after enrolment; signData and keys both need
        // it to find the key.
        String order = fingerprint.getExtras().getString("keyStoreType");
        assertNotNull(fingerprint.signData("fingerkey", order, new byte[]{3}));

        Events verified = new Events();
        fingerprint.verify(keys(order, "fingerkey"), new Bundle(), verified);
        openCapture();
        touchSensor();
        waitUntil(() -> verified.names != null);
        assertArrayEquals(new String[]{"fingerkey"}, verified.names);
    }

    @Test
    public void isThereWhenTheSdkStartsWithoutArguments() {
        // No assertion follows the lookup; the test needs only start(null) to return true and the
        // fingerprint authenticator lookup to complete.
        assertEquals(true, start(null));
        authenticator(VerificationFactor.FINGERPRINT);
    }
}

/*
 * Checks that a change in enrolled fingerprints ends a fingerprint registration. Each of the first
 * two tests calls register(false), changes the number of default fingerprints, and then restarts
 * the app or leaves and returns to it. assertDeregistered then waits for the fingerprint_change
 * text and checks that nothing is left: no local user data, no server keys for the user, and no
 * SDK store entries for UafServer.FINGERPRINT. The last test runs IsFingerPrintChangedTask
 * directly after removing the fingerprint system service, and expects false.
 */
package com.telletro.biometric.r2fas.uap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.qualevik.fido.client.sdk.core.internal.SdkContext;
import com.telletro.biometric.r2fas.uap.task.IsFingerPrintChangedTask;
import com.telletro.biometric.r2fas.uap.util.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import standin.Device;
import standin.UafServer;

public class FingerprintChangeTest extends AppTest {

    /** The app told the user, and the server, the app and the SDK forgot the registration. */
    private void assertDeregistered(String userId) {
        waitUntil(() -> device.screen().contains(app.getString(R.string.fingerprint_change)));
        assertFalse(SharedPreferencesHelper.hasUserData(app));
        assertEquals(0, service.uaf.keysOf(userId).size());
        assertEquals(0, SdkContext.getInstance().getStore().findEntries(UafServer.FINGERPRINT, null).length);
    }

    @Test
    public void newFingerprintDeregistersAutomaticallyOnTheNextStart() {
        register(false);
        // The id is read while the user still exists, because assertDeregistered needs it
        // afterwards. After a deregistration userOf can return null, as LoginTest's third lock-out
        // asserts.
        String userId = service.userOf("12345678").id;
        startApp();
        // An unchanged second start must show no dialog within 1000 ms, so the dialog in the later
        // step can come only from the changed fingerprint count.
        assertFalse(device.runUntil(() -> Device.dialog() != null, 1000));
        fingerprints().setDefaultFingerprints(2);
        startApp();
        assertDeregistered(userId);
    }

    @Test
    public void noFingerprintLeftDeregistersAutomatically() {
        register(false);
        String userId = service.userOf("12345678").id;
        fingerprints().setDefaultFingerprints(0);
        device.leaveAndReturn();
        assertDeregistered(userId);
    }

    @Test
    public void aDeviceWithoutFingerprintServiceHasNoChange() {
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService(Context.FINGERPRINT_SERVICE);
        assertFalse(new IsFingerPrintChangedTask(app).process());
    }
}

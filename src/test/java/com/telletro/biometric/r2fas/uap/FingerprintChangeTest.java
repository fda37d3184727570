package com.telletro.biometric.r2fas.uap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.qualevik.fido.client.sdk.core.internal.SdkContext;
import com.telletro.biometric.r2fas.uap.util.SharedPreferencesHelper;

import org.junit.Test;

import standin.UafServer;

public class FingerprintChangeTest extends AppTest {

    @Test
    public void noFingerprintLeftDeregistersAutomatically() {
        register(false);
        String userId = service.userOf("12345678").id;
        fingerprints().setDefaultFingerprints(0);
        device.leaveAndReturn();
        waitUntil(() -> device.screen().contains(app.getString(R.string.fingerprint_change)));
        assertFalse(SharedPreferencesHelper.hasUserData(app));
        assertEquals(0, service.uaf.keysOf(userId).size());
        assertEquals(0, SdkContext.getInstance().getStore().findEntries(UafServer.FINGERPRINT, null).length);
    }
}

package com.telletro.biometric.r2fas.uap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;

public class QrCodeTest extends AppTest {

    @Test
    public void qrLoginAsksForTheCameraOnceRegistered() {
        MainActivity main = startApp();
        device.clickOn(app.getString(R.string.label_qr_login));
        waitUntil(() -> device.screen().contains(app.getString(R.string.error_msg_text_not_reg_yet)));
        assertNull(shadowOf(main).getLastRequestedPermission());
        device.clickOn(app.getString(android.R.string.ok));
        main = register(true);
        device.clickOn(app.getString(R.string.label_qr_login));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }
}

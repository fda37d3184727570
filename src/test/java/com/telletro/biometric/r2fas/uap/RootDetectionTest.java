/*
 * Sets ShadowRootBeer.rooted so that root detection sees a rooted device, then starts the app. The
 * rooted message must appear, and after it a tap on register or login must lead to no other screen
 * and no dialog within 1000 ms. The second test first shows that login works while the device is
 * not rooted, by reaching the no-pending-login message.
 */
package com.telletro.biometric.r2fas.uap;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import standin.Device;
import standin.ShadowRootBeer;

public class RootDetectionTest extends AppTest {

    @Test
    public void rootedDeviceBlocksRegistrationWithItsMessage() {
        // The flag is set before startApp, so the check made on start already sees a rooted
        // device.
        ShadowRootBeer.rooted = true;
        MainActivity main = startApp();
        waitUntil(() -> device.screen().contains(app.getString(R.string.error_msg_text_rooted)));
        device.clickOn(app.getString(android.R.string.ok));
        device.clickOn(app.getString(R.string.label_register));
        // false means neither a new top activity nor a dialog turned up within 1000 ms, so the tap
        // did nothing.
        assertFalse(device.runUntil(() -> device.top() != main || Device.dialog() != null, 1000));
    }

    @Test
    public void loginGoesOnUntilTheDeviceIsRooted() {
        register(true);
        // While the device is not rooted, login runs and reports that nothing is pending.
        device.clickOn(app.getString(R.string.label_login));
        waitUntil(() -> device.screen().contains(app.getString(R.string.error_msg_text_no_login_pending_for_auth)));
        ShadowRootBeer.rooted = true;
        MainActivity main = startApp();
        waitUntil(() -> device.screen().contains(app.getString(R.string.error_msg_text_rooted)));
        device.clickOn(app.getString(android.R.string.ok));
        device.clickOn(app.getString(R.string.label_login));
        assertFalse(device.runUntil(() -> device.top() != main || Device.dialog() != null, 1000));
    }
}

/*
 * Drives logins that the service requests for account 12345678 and channel user chan01 through the
 * app's approval flow. After register(true) the login is approved with a PIN; after
 * register(false) it goes through the biometric prompt. Each test then checks the login's status
 * on the service. The last two tests cover the PIN lock: five wrong PINs lock the user behind a
 * countdown and raise pin_lock_counter, and the lock-out that brings the counter to three
 * deregisters the user.
 */
package com.telletro.biometric.r2fas.uap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.telletro.biometric.r2fas.uap.util.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

import standin.AuthService;

public class LoginTest extends AppTest {

    private void see(String text) {
        waitUntil(() -> device.screen().contains(text));
    }

    @Test
    public void pinLoginShowsTheTransactionAndTheServerMarksItDone() {
        register(true);
        // The last argument is a transaction text. On the PIN path it must be shown before the
        // user confirms.
        AuthService.Login login = service.requestLogin("12345678", "eBanking", "chan01", "Pay HKD 100 to ACME");
        approve("chan01");
        enterPin("abc123");
        see("Pay HKD 100 to ACME");
        device.clickOn(app.getString(R.string.fido_confirm));
        see(app.getString(R.string.msg_text_login_done));
        assertEquals(AuthService.DONE, login.status);
        device.clickOn(app.getString(android.R.string.ok));
        waitFor(MainActivity.class); // nothing left pending: the list closes
    }

    @Test
    public void fingerprintLoginIsDone() {
        register(false);
        AuthService.Login login = service.requestLogin("12345678", "eBanking", "chan01", null);
        approve("chan01");
        waitUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        see(app.getString(R.string.msg_text_login_done));
        assertEquals(AuthService.DONE, login.status);
    }

    @Test
    public void wrongPinsLockTheUserOutWithACountdown() {
        register(true);
        AuthService.Login login = service.requestLogin("12345678", "eBanking", "chan01", null);
        approve("chan01");
        // Only the first four failures are checked for passcode_verify_failed. The fifth ends the
        // screen and lands on MainActivity with the lock countdown.
        for (int i = 0; i < 5; i++) {
            enterPin("zzz999");
            if (i < 4) see(app.getString(R.string.passcode_verify_failed));
        }
        waitFor(MainActivity.class);
        see("Locked. Try again in");
        // One lock-out so far, so the counter, which defaults to 0, now reads 1.
        assertEquals(1, SharedPreferencesHelper.loadInt("pin_lock_counter", 0, app));
        device.clickOn(app.getString(R.string.ok));
        device.clickOn(app.getString(R.string.label_login)); // still locked: the countdown again, no login
        see("Locked. Try again in");
        // No PIN was accepted at any point, so the requested login is still PENDING on the
        // service.
        assertEquals(AuthService.PENDING, login.status);
    }

    @Test
    public void theThirdLockOutDeregistersTheDevice() {
        register(true);
        // Starting from 2 makes the coming lock-out the third. The app warns with
        // too_many_failed_warning before it asks for the PIN.
        SharedPreferencesHelper.saveInt("pin_lock_counter", 2, app); // two lock-outs before
        service.requestLogin("12345678", "eBanking", "chan01", null);
        approve("chan01");
        see(app.getString(R.string.error_msg_text_too_many_failed_warning));
        device.clickOn(app.getString(android.R.string.ok));
        for (int i = 0; i < 5; i++) enterPin("zzz999");
        see(app.getString(R.string.error_msg_text_too_man_failed_dereged));
        // After the third lock-out the service no longer finds the account, and the app has
        // dropped its local user data.
        assertNull(service.userOf("12345678"));
        assertFalse(SharedPreferencesHelper.hasUserData(app));
    }
}

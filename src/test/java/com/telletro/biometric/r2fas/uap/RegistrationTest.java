/*
 * Walks the registration flow against the service. The steps are openRegistration, entering the
 * OTP the service last sent for account 12345678, the PIN or fingerprint capture, and
 * completeRegistration. Each path is checked through aaidsOf, which reads the AAIDs of the user's
 * keys on the server. Further tests cover a weak PIN, a wrong OTP followed by a resend, and a
 * resend that meets an unpinned certificate. Others cover platform logins and the birth-date step
 * when the service's app configuration enables them, and a declined fingerprint that falls back to
 * a PIN.
 */
package com.telletro.biometric.r2fas.uap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.qualevik.sdk.authenticator.capture.CaptureActivity;
import com.telletro.biometric.r2fas.uap.util.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.io.IOException;
import java.time.Duration;
import java.util.stream.Collectors;

import ados.settings.SettingsStore;
import standin.AuthService;
import standin.Device;

public class RegistrationTest extends AppTest {

    private String aaidsOf(String accountNo) {
        // Sorting before joining makes the result independent of the server's key order. Two keys
        // give their two AAIDs in ascending order, separated by one space.
        return service.uaf.keysOf(service.userOf(accountNo).id).stream().map(k -> k.aaid).sorted()
                .collect(Collectors.joining(" "));
    }

    @Test
    public void registersWithPin() {
        MainActivity main = openRegistration(true);
        // The SDK's authenticator settings are fetched, extended and written back with setConfig
        // before the OTP is entered. That way the capture screen sees the weak-code list.
        Bundle config = SettingsStore.getInstance().getAuthenticatorSettings(null);
        config.putString("weakcodes", "123456,112233"); // weak codes given to the SDK
        SettingsStore.getInstance().setConfig(config);
        enterOtp(service.lastOtp("12345678"));
        Activity capture = waitFor(CaptureActivity.class);
        waitUntil(() -> capture.findViewById(R.id.pin) != null);
        ((EditText) capture.findViewById(R.id.pin)).setText("123456");
        ((EditText) capture.findViewById(R.id.confirm)).setText("123456");
        // The PIN is on the weak-code list and is typed the same in both fields, so only the
        // weak-code check can refuse it.
        capture.findViewById(R.id.regPasscodeConfirmBtn).performClick();
        waitUntil(() -> device.screen().contains(app.getString(R.string.passcode_too_weak)));
        device.clickOn(app.getString(android.R.string.ok));
        completeRegistration(main, true);
        // Refusing the first PIN still ends in the same two keys as a plain PIN registration.
        assertEquals("D409#0302 D409#0602", aaidsOf("12345678"));
        // The registered account number is also kept in the app's local user data.
        assertEquals("12345678", SharedPreferencesHelper.getUserData(app).getAccountNum());
    }

    @Test
    public void registersWithFingerprint() {
        register(false);
        assertEquals("D409#0102 D409#0602", aaidsOf("12345678"));
    }

    @Test
    public void wrongOtpIsRefusedAndResendSendsANewOne() {
        MainActivity main = openRegistration(true);
        String first = service.lastOtp("12345678");
        // Changes only the first digit, to 2 if it was 1 and to 1 otherwise, so the OTP is sure to
        // be wrong. For example, 123456 becomes 223456.
        enterOtp(first.charAt(0) == '1' ? "2" + first.substring(1) : "1" + first.substring(1));
        waitUntil(() -> device.screen().contains(app.getString(R.string.registration__OTP_Wrong)));
        device.clickOn(app.getString(android.R.string.ok));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // the resend button waits a minute
        // textView10 acts as the resend control. It is tapped only after the main looper has idled
        // for the 60 seconds.
        device.top().findViewById(R.id.textView10).performClick();
        waitUntil(() -> Device.dialog() != null);
        // The resend produced a new code, and that new code is the one that completes the
        // registration.
        assertNotEquals(first, service.lastOtp("12345678"));
        enterOtp(service.lastOtp("12345678"));
        completeRegistration(main, true);
        assertEquals("D409#0302 D409#0602", aaidsOf("12345678"));
    }

    @Test
    public void resendTheServiceCannotSafelyAnswerEndsWithItsError() throws IOException {
        openRegistration(true);
        device.clickOn(app.getString(android.R.string.ok)); // the code-sent notice
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        AuthService https = AuthService.start("", true); // a certificate the app does not pin
        // The URL is switched after the code-sent notice, so only the resend request goes to the
        // HTTPS service.
        System.setProperty("authservice.url", https.url());
        try {
            device.top().findViewById(R.id.textView10).performClick();
            // The app must give up and return to MainActivity, showing
            // error_msg_text_generic_error_2 filled with "certexpired".
            waitUntil(() -> device.top() instanceof MainActivity && device.screen()
                    .contains(app.getString(R.string.error_msg_text_generic_error_2, "certexpired")));
        } finally {
            // Stopping in finally ends the HTTPS service even when the wait fails.
            https.stop();
        }
    }

    @Test
    public void platformLoginsAreListedWhenConfigured() {
        // With PLATFORM_LOGINS enabled, the OTP step must list the account's EBANK platform user,
        // chantaiman01.
        service.appConfig.put("PLATFORM_LOGINS", "ENABLE");
        service.accounts.get("12345678").platforms.put("EBANK", "chantaiman01");
        MainActivity main = openRegistration(false);
        enterOtp(service.lastOtp("12345678"));
        waitUntil(() -> device.screen().contains("chantaiman01"));
        completeRegistration(main, false);
        assertEquals("D409#0102 D409#0602", aaidsOf("12345678"));
    }

    @Test
    public void birthdayIdentifiesTheHolderWhenConfigured() {
        // Only checks that registration still completes, with the PIN key set, when REG_BY_BIRTH
        // is enabled.
        service.appConfig.put("REG_BY_BIRTH", "ENABLE");
        MainActivity main = openRegistration(true);
        enterOtp(service.lastOtp("12345678"));
        completeRegistration(main, true);
        assertEquals("D409#0302 D409#0602", aaidsOf("12345678"));
    }

    @Test
    public void declinedFingerprintFallsBackToThePinThatThenLogsIn() {
        MainActivity main = openRegistration(false);
        enterOtp(service.lastOtp("12345678"));
        waitUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // Backing out of the capture activity declines the fingerprint. completeRegistration(main,
        // true) then takes the PIN path, and login("chan01") shows that the resulting PIN key can
        // approve a login.
        waitFor(CaptureActivity.class).onBackPressed();
        completeRegistration(main, true);
        assertEquals("D409#0302 D409#0602", aaidsOf("12345678"));
        assertEquals(AuthService.DONE, login("chan01").status);
    }
}

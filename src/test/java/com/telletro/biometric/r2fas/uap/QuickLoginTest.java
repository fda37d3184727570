/*
 * Tests the quick-login entry that another app reaches through an implicit intent, with action
 * QUICK_LOGIN_AUTH and an optional srvUserId extra. quickLogin resolves that intent, starts
 * QuickLoginAuthenticationActivity, answers yes, waits for the given answer text, and taps ok
 * until the activity finishes. The tests then read the activity's result code and result intent. A
 * registered service user id approves the pending login with RESULT_OK. An unknown id returns
 * 10010 with an error message and leaves the login pending.
 */
package com.telletro.biometric.r2fas.uap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Shadows;

import standin.AuthService;

public class QuickLoginTest extends AppTest {

    /** Another app asks for a quick login; the user says yes and reads the answer. */
    private Activity quickLogin(String srvUserId, String answer) {
        Intent intent = new Intent("com.telletro.biometric.r2fas.uap.intent.action.QUICK_LOGIN_AUTH");
        // A null srvUserId leaves the extra out altogether. Neither test passes null.
        if (srvUserId != null) intent.putExtra("srvUserId", srvUserId);
        assertEquals(QuickLoginAuthenticationActivity.class.getName(), // the action reaches the app from outside
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        Activity quick = device.start(QuickLoginAuthenticationActivity.class, intent);
        waitUntil(() -> device.screen().contains(app.getString(R.string.msg_text_confirm_quick_login)));
        device.clickOn(app.getString(R.string.button_text_common_yes));
        waitUntil(() -> device.screen().contains(answer));
        device.clickOn(app.getString(R.string.ok));
        waitUntil(quick::isFinishing);
        return quick;
    }

    @Test
    public void quickLoginForTheRegisteredServiceUserApprovesThePendingLogin() {
        register(true);
        AuthService.Login login = service.requestLogin("12345678", "eBanking", "chan01", null);
        Activity quick = quickLogin(service.userOf("12345678").id, app.getString(R.string.msg_text_login_done));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(quick).getResultCode());
        assertEquals(AuthService.DONE, login.status);
    }

    @Test
    public void quickLoginForAServiceUserNotOnThisDeviceEndsInAnError() {
        register(true);
        AuthService.Login login = service.requestLogin("12345678", "eBanking", "chan01", null);
        // 999999 is not the registered user's id, so the app cannot match it.
        Activity quick = quickLogin("999999", app.getString(R.string.error_msg_text_generic_error));
        // The screen shows error_msg_text_generic_error, but the calling app receives result code
        // 10010. OUT_ERROR_MESSAGE carries the more specific error_msg_text_no_service_user_id.
        assertEquals(10010, Shadows.shadowOf(quick).getResultCode());
        assertEquals(app.getString(R.string.error_msg_text_no_service_user_id),
                Shadows.shadowOf(quick).getResultIntent().getStringExtra("OUT_ERROR_MESSAGE"));
        assertEquals(AuthService.PENDING, login.status);
    }
}

package com.telletro.biometric.r2fas.uap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.telletro.biometric.r2fas.uap.firebase.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FcmTest extends AppTest {

    @Test
    public void notificationAsksToApproveAndYesStartsTheLogin() {
        register(true);
        service.requestLogin("12345678", "eBanking", "chan01", null);
        push("Account 87654321 was linked", "addaccount");
        waitUntil(() -> device.screen().contains("Account 87654321 was linked"));
        assertFalse(device.screen().contains(app.getString(R.string.button_text_common_yes))); // news only: OK
        device.clickOn(app.getString(android.R.string.ok));

        push("Approve your login to eBanking?", "preplogin");
        waitUntil(() -> device.screen().contains("Approve your login to eBanking?"));
        device.clickOn(app.getString(R.string.button_text_common_yes));
        waitUntil(() -> device.top() instanceof SelectLoginAccountActivity && device.screen().contains("chan01"));
    }

    @Test
    public void newTokenIsSentWithRegistrationAndLogin() {
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        register(true);
        assertEquals("token-1", service.userOf("12345678").deviceToken);
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-2");
        login("chan01");
        assertEquals("token-2", service.userOf("12345678").deviceToken);
    }

    /** The push service hands a notification message to the app. */
    private void push(String body, String type) {
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.body", body);
        message.putString("type", type);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
    }
}

package com.telletro.biometric.r2fas.uap;

import android.content.Intent;

import org.junit.Test;

import standin.AuthService;

public class StartTest extends AppTest {

    @Test
    public void configurationLoadedOpensMain() {
        startApp();
        waitUntil(() -> device.screen().contains("Register"));
    }

    @Test
    public void serverDownShowsRetryThenRetrySucceeds() throws Exception {
        System.setProperty("authservice.url", "http://127.0.0.1:9/r2fas-cass");
        device.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        waitUntil(() -> device.screen().contains(app.getString(R.string.error_msg_confignotavailable)));
        // Restoring the URL before clicking retry lets the second attempt reach MainActivity.
        System.setProperty("authservice.url", service.url());
        device.clickOn(app.getString(R.string.error_msg_retry));
        waitUntil(() -> device.top() instanceof MainActivity);
    }

    @Test
    public void unpinnedCertificateShowsCertificateError() throws Exception {
        // Serves https with a certificate the app does not pin.
        AuthService https = AuthService.start("", true);
        System.setProperty("authservice.url", https.url());
        device.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        waitUntil(() -> device.screen().contains(app.getString(R.string.error_msg_certerror)));
        https.stop();
    }
}

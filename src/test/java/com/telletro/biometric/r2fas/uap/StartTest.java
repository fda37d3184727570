package com.telletro.biometric.r2fas.uap;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import standin.AuthService;

public class StartTest extends AppTest {

    @Test
    public void configurationLoadedOpensMain() {
        startApp();
        assertTrue(device.screen(), screenShows("Register"));
    }

    @Test
    public void serverDownShowsRetryThenRetrySucceeds() throws Exception {
        System.setProperty("authservice.url", "http://127.0.0.1:9/r2fas-cass");
        device.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(device.screen(), screenShows(app.getString(R.string.error_msg_confignotavailable)));
        System.setProperty("authservice.url", service.url());
        device.clickOn(app.getString(R.string.error_msg_retry));
        assertTrue(device.screen(), device.runUntil(() -> device.top() instanceof MainActivity, 20000));
    }

    @Test
    public void unpinnedCertificateShowsCertificateError() throws Exception {
        AuthService https = AuthService.start("", true);
        System.setProperty("authservice.url", https.url());
        device.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(device.screen(), screenShows(app.getString(R.string.error_msg_certerror)));
        https.stop();
    }
}

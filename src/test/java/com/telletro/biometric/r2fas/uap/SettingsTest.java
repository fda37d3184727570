/*
 * Covers the settings screens. The tests load the About us and terms pages, deregister when only
 * one account is allowed, and try a deregistration that meets an unpinned certificate. Others
 * remove an account while the service is down, and add a second account with an OTP and then
 * remove it. shown reads a page back from the ShadowWebView, swipeOpen opens an account row,
 * maxReached reads SettingOptionFragment's isMaxAcct, and onDevice asks the secure key store for a
 * key id. Together these let a deregistration be checked on the service, in the app's preferences
 * and in the device key store.
 */
package com.telletro.biometric.r2fas.uap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.telletro.biometric.r2fas.uap.fragment.SettingOptionFragment;
import com.telletro.biometric.r2fas.uap.util.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import standin.AuthService;
import standin.Device;

public class SettingsTest extends AppTest {

    @Test
    public void optionsAboutUsAndTerms() {
        startApp();
        device.clickOn(app.getString(R.string.label_settings));
        waitUntil(() -> device.screen().contains("About us") && device.screen().contains("Add account"));
        // With no registration yet, deregistration only shows the addaccount__msg__registerwarn
        // notice.
        device.clickOn(app.getString(R.string.setting_option_fragment__deregistration));
        waitUntil(() -> device.screen().contains(app.getString(R.string.addaccount__msg__registerwarn)));
        device.clickOn(app.getString(android.R.string.ok));
        device.clickOn("About us");
        waitUntil(() -> device.top().findViewById(R.id.aboutView) != null);
        WebView about = device.top().findViewById(R.id.aboutView);
        waitUntil(() -> shown(about) != null);
        // The page must match exactly, including the inline style the app adds around the
        // service's text.
        assertEquals("<p style=\"color:#333333\">About us</p>", shown(about));

        // the user leaves the settings while About us loads again, and that request fails
        service.failing.add("requestAboutUs");
        // The paused executor queues the second About us request instead of running it. Resetting
        // the override right after the click holds back only that one task.
        PausedExecutorService requests = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(requests);
        device.clickOn(app.getString(R.string.label_back));
        device.clickOn("About us");
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The user leaves while the request is still queued.
        device.top().onBackPressed();
        waitFor(MainActivity.class);
        // The failing request runs only after MainActivity is on top. The next wait checks that
        // this late failure does not move the app off MainActivity.
        requests.runAll();
        waitUntil(() -> device.top() instanceof MainActivity);
        device.clickOn(app.getString(R.string.label_terms));
        WebView terms = waitFor(TermsAndConsActivity.class).findViewById(R.id.termAndConView);
        waitUntil(() -> shown(terms) != null);
        // The terms page shows the service's terms text with its style wrapper.
        assertEquals("<p style=\"color:#333333\">Terms and conditions</p><p>Fees: 0.5% a month</p>", shown(terms));
    }

    /** The page a web view shows: loadData's text is a data URL, cut at '#' and %-decoded, unless base64. */
    private static String shown(WebView view) {
        ShadowWebView web = shadowOf(view);
        // Data given with a base URL is returned as it is, without decoding.
        if (web.getLastLoadDataWithBaseURL() != null) return web.getLastLoadDataWithBaseURL().data;
        ShadowWebView.LoadData page = web.getLastLoadData();
        if (page == null) return null;
        // Base64 data is decoded and read as UTF-8.
        if ("base64".equals(page.encoding)) return new String(Base64.getDecoder().decode(page.data), StandardCharsets.UTF_8);
        // Otherwise the text is cut at the first '#' and then percent-decoded, so an encoded %23
        // survives as part of the page. For example, "%3Cp%3EHi%3C%2Fp%3E#top" gives "<p>Hi</p>".
        return Uri.decode(page.data.split("#", -1)[0]);
    }

    @Test
    public void singleAccountDeregistrationForgetsTheKeyOnBothSides() {
        service.appConfig.put("MULTI_ACCOUNT", "DISABLE");
        register(true);
        String userId = service.userOf("12345678").id;
        // The server's key ids are decoded with uafDecodeKeyId. The allMatch check below asserts
        // that these decoded ids are what the device key store holds.
        List<String> keys = service.uaf.keysOf(userId).stream().map(k -> UafMessageUtils.uafDecodeKeyId(k.keyId))
                .collect(Collectors.toList());
        // Without at least one key, allMatch here and noneMatch later would both pass on an empty
        // list.
        assertFalse(keys.isEmpty());
        assertTrue(keys.stream().allMatch(this::onDevice));

        device.clickOn(app.getString(R.string.label_settings));
        waitUntil(() -> device.screen().contains("About us"));
        assertFalse(device.screen().contains("Add account")); // one account only
        device.clickOn(app.getString(R.string.setting_option_fragment__deregistration));
        // The deregistration screen shows the account number and the holder's name.
        waitUntil(() -> device.screen().contains("12345678") && device.screen().contains("CHAN TAI MAN"));
        device.clickOn(app.getString(R.string.label_deregister));
        device.clickOn(app.getString(R.string.button_text_common_yes));
        enterPin("abc123");
        waitUntil(() -> device.top() instanceof SettingActivity && device.screen().contains("About us"));
        assertEquals(null, service.userOf("12345678"));
        assertTrue(service.uaf.keysOf(userId).isEmpty());
        assertFalse(SharedPreferencesHelper.hasUserData(app));
        // The device keys are polled rather than checked once, since the screen can settle before
        // the keys are gone.
        waitUntil(() -> keys.stream().noneMatch(this::onDevice));
    }

    @Test
    public void deregistrationTheServiceCannotSafelyAnswerIsReportedAndForgetsNothing() throws IOException {
        service.appConfig.put("MULTI_ACCOUNT", "DISABLE");
        register(true);
        device.clickOn(app.getString(R.string.label_settings));
        waitUntil(() -> device.screen().contains("About us"));
        device.clickOn(app.getString(R.string.setting_option_fragment__deregistration));
        waitUntil(() -> device.screen().contains("12345678"));
        device.clickOn(app.getString(R.string.label_deregister));
        // The service is switched only after the deregister button, so just the confirmation
        // request meets the unpinned certificate.
        AuthService https = AuthService.start("", true); // a certificate the app does not pin
        System.setProperty("authservice.url", https.url());
        try {
            device.clickOn(app.getString(R.string.button_text_common_yes));
            waitUntil(() -> device.top() instanceof MainActivity && device.screen()
                    .contains(app.getString(R.string.error_msg_text_generic_error_2, "certexpired")));
        } finally {
            https.stop();
        }
        // Nothing was forgotten: local user data remains, and the service still lists the account.
        assertTrue(SharedPreferencesHelper.hasUserData(app));
        assertEquals(List.of("12345678"), service.userOf("12345678").accounts);
    }

    @Test
    public void removingAnAccountWhileTheServiceIsDownSaysSoAndFreesTheList() {
        register(true);
        device.clickOn(app.getString(R.string.label_settings));
        waitUntil(() -> device.screen().contains("Add account"));
        device.clickOn(app.getString(R.string.setting_option_fragment__deregistration));
        waitUntil(() -> device.screen().contains("12345678"));
        swipeOpen("12345678");
        waitUntil(() -> Device.dialog() != null);
        // The service stops after the confirmation dialog is open, so only the removal request
        // fails.
        service.stop();
        device.clickOn(app.getString(R.string.button_text_common_yes));
        // The error text is error_msg_text_receive_data_null filled with an empty string.
        waitUntil(() -> device.screen().contains(app.getString(R.string.error_msg_text_receive_data_null, "")));
        device.clickOn(app.getString(android.R.string.ok));
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)); // the progress went too
        // The failed removal leaves the account row in the list.
        assertTrue(device.screen().contains("12345678"));
    }

    @Test
    public void addAccountWithOtpThenDeregisterOneOfTwo() {
        service.addAccount("87654321", "B765432", "CHAN TAI MAN", "19800101", "91234567");
        // A limit of 1 is already reached by the registered account, so adding must be refused.
        service.maxAccounts = 1;
        register(true);
        device.clickOn(app.getString(R.string.label_settings));
        waitUntil(() -> device.screen().contains("Add account") && maxReached());
        device.clickOn("Add account");
        waitUntil(() -> device.screen().contains(app.getString(R.string.error_msg_maxmappingreach)));
        device.clickOn(app.getString(android.R.string.ok));
        service.maxAccounts = 3; // the bank frees a place while the user is away
        // The test relies on leaving and returning to refresh the limit, which then clears
        // isMaxAcct.
        device.leaveAndReturn();
        waitUntil(() -> !maxReached());
        device.clickOn("Add account");
        AddAccountActivity form = waitFor(AddAccountActivity.class);
        waitUntil(() -> form.findViewById(R.id.editTextAcctnum) != null);
        ((EditText) form.findViewById(R.id.editTextAcctnum)).setText("87654321");
        ((EditText) form.findViewById(R.id.edituserid)).setText("B765432");
        ((EditText) form.findViewById(R.id.editusername)).setText("chan tai man");
        device.clickOn(app.getString(R.string.label_next));
        waitUntil(() -> device.screen().contains(app.getString(R.string.label_sms_otp)) && Device.dialog() != null);
        device.clickOn(app.getString(android.R.string.ok));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // the resend button waits a minute
        // The resend fails on the service. The later enterOtp still uses the code first sent,
        // which is what service.lastOtp returns.
        service.failing.add("resendOtp");
        device.top().findViewById(R.id.resentSMStv).performClick();
        waitUntil(() -> device.screen().contains("Service unavailable")); // not taken as sent
        device.clickOn(app.getString(android.R.string.ok));
        // The first add-account request with the OTP fails, so the same code can be tried again
        // once failing is cleared.
        service.failing.add("addAccount2");
        enterOtp(service.lastOtp("87654321"));
        waitUntil(() -> device.screen().contains("Service unavailable")); // the failure told, not shown as success
        assertFalse(device.screen().contains(app.getString(R.string.label_otp_success)));
        device.clickOn(app.getString(android.R.string.ok));
        service.failing.clear();
        device.clickOn(app.getString(R.string.ok)); // the same code again
        waitUntil(() -> device.screen().contains(app.getString(R.string.label_otp_success)));
        // The id is read while both accounts are mapped, and later used to look the user up
        // directly in service.users.
        String userId = service.userOf("12345678").id;
        // The account first registered comes first, then the one added.
        assertEquals(List.of("12345678", "87654321"), service.userOf("87654321").accounts);
        device.clickOn(app.getString(R.string.label_done));
        waitFor(SettingActivity.class);

        device.clickOn(app.getString(R.string.setting_option_fragment__deregistration));
        waitUntil(() -> device.screen().contains("87654321"));
        swipeOpen("87654321");
        waitUntil(() -> Device.dialog() != null);
        device.clickOn(app.getString(R.string.button_text_common_yes));
        enterPin("abc123");
        waitUntil(() -> device.top() instanceof SettingActivity && !device.screen().contains("87654321"));
        // After removing the second account, the user keeps only the first, along with its local
        // user data.
        assertEquals(List.of("12345678"), service.users.get(userId).accounts);
        assertTrue(device.screen().contains("12345678"));
        assertTrue(SharedPreferencesHelper.hasUserData(app));
    }

    /** Whether the settings' options hold the account limit as reached. */
    private boolean maxReached() {
        // Assumes the top activity is an AppCompatActivity holding a SettingOptionFragment in
        // fragment_container. On any other screen the casts or the lookup fail.
        return ((SettingOptionFragment) ((AppCompatActivity) device.top()).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).isMaxAcct;
    }

    /** The user swipes the account's row open. */
    private void swipeOpen(String accountNo) {
        RecyclerView rows = device.top().findViewById(R.id.accountLayout);
        // Only attached rows are searched. Every row showing the account number is opened, and if
        // none matches nothing happens.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView no = rows.getChildAt(i).findViewById(R.id.subscriberid);
            if (no != null && accountNo.contentEquals(no.getText())) ((SwipeLayout) rows.getChildAt(i).findViewById(R.id.swipe)).open();
        }
    }

    /** Whether the device's key store still holds the key, asked as the capture screens make keys. */
    private boolean onDevice(String key) {
        Bundle ec = new Bundle();
        ec.putString("key.property.algorithm", "EC");
        try {
            return SecureStorageFactory.createSecureKeyStore(app, ec).containsKey(key);
        } catch (Exception e) {
            // Checked exceptions are wrapped so that the method can serve as a stream predicate,
            // as in allMatch and noneMatch.
            throw new IllegalStateException(e);
        }
    }
}

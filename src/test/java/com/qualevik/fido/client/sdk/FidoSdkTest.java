package com.qualevik.fido.client.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.FidoSdkFactory;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationCallback;
import com.qualevik.fido.client.sdk.core.internal.LicenseManager;
import com.qualevik.fido.client.sdk.core.internal.SdkContext;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.ui.DisplayTransactionActivity;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.qualevik.fido.client.sdk.ui.TransactionDisplayer;
import com.qualevik.sdk.authenticator.DefaultUiClassProvider;
import com.qualevik.sdk.authenticator.capture.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.UafServer;

/** The SDK as the app drives it, against the stand-in UAF server, from behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class FidoSdkTest {

    private static final String PIN = UafServer.PIN, SILENT = UafServer.SILENT, FINGERPRINT = UafServer.FINGERPRINT;

    private Application app;
    private IFidoSdk sdk;
    private final UafServer server = new UafServer("");

    /** Answers the SDK's questions as a user would, and records the outcome. */
    private static class User implements IUafRegistrationCallback, IUafAuthenticationCallback, IUafDeregistrationCallback {
        String aaid, account, response;
        Error error;
        AccountInfo[] accounts;
        boolean done;
        TransactionDisplayer displayer;

        public void chooseAuthenticator(Authenticator[][] groups, IChooseAuthenticatorCallback callback) {
            for (Authenticator[] group : groups) {
                if (group[0].getAaid().equals(aaid)) {
                    callback.onChooseAuthenticatorComplete(group);
                    return;
                }
            }
            callback.onChooseAuthenticatorComplete(null);
        }
        public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators authenticators) { }
        public void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback callback) {
            this.accounts = accounts;
            callback.onChooseAccountComplete(new AccountInfo(account));
        }
        public void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback) {
            displayer.displayTransaction(transaction, callback);
        }
        public void onUafRegistrationComplete(String response) { this.response = response; }
        public void onUafRegistrationFailed(Error error) { this.error = error; }
        public void onUafAuthenticationComplete(String response) { this.response = response; }
        public void onUafAuthenticationFailed(Error error) { this.error = error; }
        public void onUafDeregistrationComplete() { done = true; }
        public void onUafDeregistrationFailed(int code, String message) { error = new Error(code, message); }
    }

    @Before
    public void initialise() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{0x30, 0x01, 0x02})};
        shadowOf(app.getSystemService(FingerprintManager.class)).setIsHardwareDetected(true);
        shadowOf(app.getSystemService(FingerprintManager.class)).setDefaultFingerprints(1);
        SdkContext.getInstance().setLicenseManager(new LicenseManager() {
            @Override
            public boolean isLicensed(String aaid) {
                return true;
            }
        });
        sdk = FidoSdkFactory.getFidoSdk(app);
        final boolean[] complete = new boolean[1];
        sdk.initialise(new Bundle(), new DefaultUiClassProvider(), new IUafInitialiseCallback() {
            public void onUafInitialiseComplete() { complete[0] = true; }
            public void onUafInitialiseFailed(int code, String message) { throw new AssertionError(message); }
        });
        waitUntil(() -> complete[0]);
    }

    private interface Condition { boolean met(); }

    private static void waitUntil(Condition condition) {
        for (int i = 0; i < 500 && !condition.met(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue("timed out", condition.met());
    }

    private void enterPin(String pin, boolean twice) {
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no capture screen", intent);
        Activity screen = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        type(screen, com.qualevik.sdk.authenticator.R.id.pin, pin);
        if (twice) {
            type(screen, com.qualevik.sdk.authenticator.R.id.confirm, pin);
        }
    }

    private static void type(Activity screen, int id, String text) {
        EditText field = screen.findViewById(id);
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** The request with a policy that accepts exactly the given AAID. */
    private static String only(String request, String aaid) {
        JsonObject message = JsonParser.parseString(request).getAsJsonArray().get(0).getAsJsonObject();
        message.add("policy", JsonParser.parseString("{\"accepted\":[[{\"aaid\":[\"" + aaid + "\"]}]]}"));
        return "[" + message + "]";
    }

    private User register(String username, String request, String aaid) {
        User user = new User();
        user.aaid = aaid;
        sdk.register(request, user);
        if (aaid.equals(PIN)) {
            enterPin("2580", true);
        }
        waitUntil(() -> user.response != null || user.error != null);
        return user;
    }

    private void registerAndCommit(String username, String aaid) {
        User user = register(username, only(server.registrationRequest(username), aaid), aaid);
        assertEquals(UafServer.OK, server.verifyRegistration(user.response).code);
        sdk.notifyUafResult("", (short) UafServer.OK);
    }

    private User authenticate(String request, String aaid) {
        User user = new User();
        user.aaid = aaid;
        sdk.authenticate(request, user);
        if (aaid.equals(PIN)) {
            enterPin("2580", false);
        }
        waitForOutcome(user);
        return user;
    }

    private static void waitForOutcome(User user) {
        waitUntil(() -> user.response != null || user.error != null);
    }

    @Test
    public void discoverListsTheLicensedEmbeddedAuthenticators() {
        List<String> aaids = new ArrayList<>();
        for (Authenticator authenticator : sdk.discover().getAvailableAuthenticators()) {
            aaids.add(authenticator.getAaid());
        }
        assertTrue(aaids.toString(), aaids.containsAll(java.util.Arrays.asList(FINGERPRINT, PIN, SILENT)));
    }

    @Test
    public void pinRegistrationIsSignedWithTheKeyItCarriesAndKeptOn1200() {
        registerAndCommit("alice", PIN);
        assertEquals(1, server.keysOf("alice").size());
        assertEquals(1, SdkContext.getInstance().getStore().findEntries(PIN, null).length);
    }

    @Test
    public void anotherResultCodeAbortsTheRegistration() {
        User user = register("alice", only(server.registrationRequest("alice"), SILENT), SILENT);
        assertNotNull(user.response);
        sdk.notifyUafResult("", (short) 1498);
        assertEquals(0, SdkContext.getInstance().getStore().findEntries(SILENT, null).length);
        User auth = authenticate(server.authenticationRequest("alice", null, SILENT), SILENT);
        assertEquals(Error.NO_SUITABLE_AUTHENTICATOR.getCode(), auth.error.getCode());
    }

    @Test
    public void silentAndPinAuthenticationsVerifyWithTheRegisteredKeys() {
        registerAndCommit("alice", SILENT);
        registerAndCommit("alice", PIN);
        for (String aaid : new String[]{SILENT, PIN}) {
            User user = authenticate(server.authenticationRequest("alice", null, aaid), aaid);
            assertNull(String.valueOf(user.error), user.error);
            assertEquals(UafServer.OK, server.verifyAuthentication(user.response).code);
            sdk.notifyUafResult("", (short) UafServer.OK);
        }
    }

    @Test
    public void aTransactionIsShownAndConfirmed() {
        registerAndCommit("alice", PIN);
        User user = new User();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        user.displayer = new TransactionDisplayer(host, 100);
        user.aaid = PIN;
        sdk.authenticate(server.authenticationRequest("alice", "Pay 10 EUR", PIN), user);
        enterPin("2580", false);
        waitUntil(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        Intent shown = shadowOf(host).getNextStartedActivityForResult().intent;
        DisplayTransactionActivity screen = Robolectric.buildActivity(DisplayTransactionActivity.class, shown).setup().get();
        assertEquals("Pay 10 EUR", ((android.widget.TextView) screen.findViewById(com.qualevik.fidosdklib.R.id.textView_transaction)).getText().toString());
        screen.findViewById(com.qualevik.fidosdklib.R.id.transaction_ok).performClick();
        user.displayer.processActivityResult(100, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitForOutcome(user);
        assertEquals(UafServer.OK, server.verifyAuthentication(user.response).code);
    }

    @Test
    public void twoMatchingKeysLeadToAnAccountChoice() {
        registerAndCommit("alice", SILENT);
        registerAndCommit("bob", SILENT);
        User user = new User();
        user.account = "bob";
        user.aaid = SILENT;
        sdk.authenticate(server.authenticationRequest(null, null, SILENT), user);
        waitForOutcome(user);
        assertEquals(2, user.accounts.length);
        assertEquals("bob", server.verifyAuthentication(user.response).keys.get(0).username);
    }

    @Test
    public void deregistrationRemovesTheKeyAndResetEmptiesTheStore() {
        registerAndCommit("alice", SILENT);
        User user = new User();
        sdk.deregister(server.deregistrationRequest("alice"), user);
        assertTrue(user.done);
        assertEquals(0, SdkContext.getInstance().getStore().findEntries(SILENT, null).length);

        registerAndCommit("bob", SILENT);
        User reset = new User();
        sdk.reset(reset);
        assertTrue(reset.done);
        assertEquals(0, SdkContext.getInstance().getStore().findEntries(SILENT, null).length);
    }

    @Test
    public void refusesAForeignAppIdAnUnknownVersionAndUnlicensedAuthenticators() {
        User foreign = register("alice", only(new UafServer("https://other.example/facets").registrationRequest("alice"), SILENT), SILENT);
        assertEquals(Error.UNTRUSTED_FACET_ID.getCode(), foreign.error.getCode());
        User version = register("alice", only(server.registrationRequest("alice"), SILENT).replace("\"minor\":0", "\"minor\":9"), SILENT);
        assertEquals(Error.UNSUPPORTED_VERSION.getCode(), version.error.getCode());

        SdkContext.getInstance().setLicenseManager(new LicenseManager());
        IFidoSdk unlicensed = FidoSdkFactory.getFidoSdk(app);
        unlicensed.initialise(new Bundle(), new DefaultUiClassProvider(), new IUafInitialiseCallback() {
            public void onUafInitialiseComplete() { }
            public void onUafInitialiseFailed(int code, String message) { }
        });
        waitUntil(unlicensed::isInitialised);
        assertArrayEquals(new Authenticator[0], unlicensed.discover().getAvailableAuthenticators());
    }
}

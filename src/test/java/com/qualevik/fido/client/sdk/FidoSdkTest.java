/*
 * Covers the SDK's public operations with its embedded authenticators against UafServer, after
 * FidoTestSupport.initialise with a PIN lock after two failed attempts. Each operation helper
 * calls the SDK, then verifyUser answers whatever capture the AAID needs. The helper then waits on
 * FidoTestSupport.User for a response or an error. registerAndCommit adds the server check and the
 * OK notification that keeps the key, and most tests start from it. The tests cover discovery,
 * commit and abort, authentication with a transaction or an account choice, deregistration, reset,
 * reenrolment, and refusals.
 */
package com.qualevik.fido.client.sdk;

import static com.qualevik.fido.client.sdk.FidoTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.qualevik.fido.client.sdk.FidoTestSupport.User;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.FidoSdkFactory;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.qualevik.fido.client.sdk.core.internal.LicenseManager;
import com.qualevik.fido.client.sdk.core.internal.SdkContext;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.ui.DisplayTransactionActivity;
import com.qualevik.fido.client.sdk.ui.TransactionDisplayer;
import com.qualevik.sdk.authenticator.DefaultUiClassProvider;
import com.qualevik.sdk.authenticator.capture.CaptureActivity;

import static com.qualevik.fido.client.sdk.FidoTestSupport.only;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.ArrayList;
import java.util.List;

import standin.Device;
import standin.UafServer;

/** The SDK as the app drives it, against the stand-in UAF server, from behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class FidoSdkTest {

    private static final String PIN = UafServer.PIN, SILENT = UafServer.SILENT, FINGERPRINT = UafServer.FINGERPRINT;

    private Application app;
    private IFidoSdk sdk;
    /**
     * JUnit makes a new instance per test, so each test starts with a server holding no keys.
     */
    private final UafServer server = new UafServer("");


    @Before
    public void initialise() {
        app = Device.setUp();
        Bundle config = new Bundle();
        // The lockout test relies on this: its second wrong PIN reaches this limit of 2.
        config.putString("lock.max.attempts", "2");
        sdk = FidoTestSupport.initialise(config);
    }

    /** Answers the capture screen: the PIN (twice when enrolling), or a recognised finger. */
    private void verifyUser(String aaid, boolean enrol) {
        // SILENT opens no capture screen, so nothing is waited for.
        if (aaid.equals(SILENT)) {
            return;
        }
        // FINGERPRINT also goes through the capture activity; the shadow then accepts the
        // biometric prompt it shows.
        Activity screen = openCapture();
        if (aaid.equals(FINGERPRINT)) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            return;
        }
        // The PIN is entered once to authenticate, and a second time into confirm when enrolling.
        type(screen, com.qualevik.sdk.authenticator.R.id.pin, "2580");
        if (enrol) {
            type(screen, com.qualevik.sdk.authenticator.R.id.confirm, "2580");
        }
    }

    private Activity openCapture() {
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Takes the started intent to build the CaptureActivity, then idles the main looper so its
        // fields exist before they are typed into.
        Activity screen = Robolectric.buildActivity(CaptureActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void type(Activity screen, int id, String text) {
        EditText field = screen.findViewById(id);
        field.setText(text);
        // The Enter key-up submits the field's text.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** The request with a policy that accepts exactly the given AAID. */
    private User register(String username, String request, String aaid) {
        User user = new User();
        user.aaid = aaid;
        sdk.register(request, user);
        // The capture has to be answered before the outcome can arrive, so it comes before the
        // wait.
        verifyUser(aaid, true);
        waitUntil(() -> user.response != null || user.error != null);
        return user;
    }

    private void registerAndCommit(String username, String aaid) {
        User user = register(username, only(server.registrationRequest(username), aaid), aaid);
        assertEquals(UafServer.OK, server.verifyRegistration(user.response).code);
        // The OK result commits the registration; a different code removes it, as
        // anotherResultCodeAbortsTheRegistration shows.
        sdk.notifyUafResult("", (short) UafServer.OK);
    }

    private User authenticate(String request, String aaid) {
        User user = new User();
        user.aaid = aaid;
        sdk.authenticate(request, user);
        verifyUser(aaid, false);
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
        // containsAll rather than equality, so other licensed authenticators may also be listed;
        // the list itself is the failure message.
        assertTrue(aaids.toString(), aaids.containsAll(java.util.Arrays.asList(FINGERPRINT, PIN, SILENT)));
    }

    @Test
    public void pinAndFingerprintRegistrationsAreSignedWithTheKeysTheyCarryAndKeptOn1200() {
        registerAndCommit("alice", PIN);
        registerAndCommit("alice", FINGERPRINT);
        // Two separate server keys for the same user, one per authenticator, and one stored
        // FINGERPRINT entry.
        assertEquals(2, server.keysOf("alice").size());
        assertEquals(1, SdkContext.getInstance().getStore().findEntries(FINGERPRINT, null).length);
    }

    @Test
    public void anotherResultCodeAbortsTheRegistration() {
        User user = register("alice", only(server.registrationRequest("alice"), SILENT), SILENT);
        assertNotNull(user.response);
        // A code other than UafServer.OK leaves no SILENT entry. Authenticating afterwards
        // therefore finds no authenticator and fails with NO_SUITABLE_AUTHENTICATOR.
        sdk.notifyUafResult("", (short) 1498);
        assertEquals(0, SdkContext.getInstance().getStore().findEntries(SILENT, null).length);
        User auth = authenticate(server.authenticationRequest("alice", null, SILENT), SILENT);
        assertEquals(Error.NO_SUITABLE_AUTHENTICATOR.getCode(), auth.error.getCode());
    }

    @Test
    public void silentPinAndFingerprintAuthenticationsVerifyWithTheRegisteredKeys() {
        // All three are registered first, so each authentication below finds its own key.
        for (String aaid : new String[]{SILENT, PIN, FINGERPRINT}) {
            registerAndCommit("alice", aaid);
        }
        for (String aaid : new String[]{SILENT, PIN, FINGERPRINT}) {
            User user = authenticate(server.authenticationRequest("alice", null, aaid), aaid);
            // The message is the error's string form, so a failure shows what the SDK reported.
            assertNull(String.valueOf(user.error), user.error);
            assertEquals(UafServer.OK, server.verifyAuthentication(user.response).code);
            sdk.notifyUafResult("", (short) UafServer.OK);
        }
    }

    @Test
    public void aCancelledCaptureAndTooManyWrongPinsGiveTheErrorsTheAppBranchesOn() {
        registerAndCommit("alice", PIN);
        User cancelled = new User();
        cancelled.aaid = PIN;
        sdk.authenticate(server.authenticationRequest("alice", null, PIN), cancelled);
        // Pressing back on the capture screen cancels, which is reported as USER_CANCELLED.
        openCapture().onBackPressed();
        waitForOutcome(cancelled);
        assertEquals(Error.USER_CANCELLED.getCode(), cancelled.error.getCode());

        User locked = new User();
        locked.aaid = PIN;
        sdk.authenticate(server.authenticationRequest("alice", null, PIN), locked);
        Activity screen = openCapture();
        // Two wrong PINs, with lock.max.attempts set to 2, lock the PIN authenticator and give
        // USER_LOCKOUT.
        type(screen, com.qualevik.sdk.authenticator.R.id.pin, "1111");
        type(screen, com.qualevik.sdk.authenticator.R.id.pin, "1112");
        waitForOutcome(locked);
        assertEquals(Error.USER_LOCKOUT.getCode(), locked.error.getCode());
        sdk.reset(new User()); // the authenticator SDK keeps its lock state across tests
    }

    @Test
    public void aTransactionIsShownAndConfirmed() {
        registerAndCommit("alice", PIN);
        User user = new User();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // 100 is the request code passed back to processActivityResult below;
        // DisplayTransactionActivity is started from host.
        user.displayer = new TransactionDisplayer(host, 100);
        user.aaid = PIN;
        sdk.authenticate(server.authenticationRequest("alice", "Pay 10 EUR", PIN), user);
        // The capture is waited for among the application's started activities, and the
        // transaction screen among host's.
        verifyUser(PIN, false);
        Intent[] shown = new Intent[1];
        waitUntil(() -> {
            // Each poll consumes host's next for-result intent and keeps it only if it names
            // DisplayTransactionActivity.
            ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent().getClassName().equals(DisplayTransactionActivity.class.getName())) {
                shown[0] = next.intent;
            }
            return shown[0] != null;
        });
        DisplayTransactionActivity screen = Robolectric.buildActivity(DisplayTransactionActivity.class, shown[0]).setup().get();
        assertEquals("Pay 10 EUR", ((android.widget.TextView) screen.findViewById(com.qualevik.fidosdklib.R.id.textView_transaction)).getText().toString());
        // Clicking OK sets the screen's result, which is handed to the displayer as host's
        // onActivityResult would hand it.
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
        // The SDK has to ask which account to use; the test expects two accounts offered in
        // user.accounts and a response signed with bob's key, matching user.account.
        user.account = "bob";
        user.aaid = SILENT;
        // No username in the request, so both alice's and bob's SILENT keys match.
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
        // No wait is needed: deregister has already reported done when it returns.
        assertTrue(user.done);
        assertEquals(0, SdkContext.getInstance().getStore().findEntries(SILENT, null).length);

        registerAndCommit("bob", SILENT);
        User reset = new User();
        // Reset also removes bob's committed registration, leaving no SILENT entry.
        sdk.reset(reset);
        assertTrue(reset.done);
        assertEquals(0, SdkContext.getInstance().getStore().findEntries(SILENT, null).length);
    }

    @Test
    public void reenrolDropsTheUsersRegistrationAndFailsWithoutOne() throws Exception {
        registerAndCommit("alice", SILENT);
        // The first call drops alice's only SILENT registration, so the second has none to drop
        // and throws UafProcessingException.
        sdk.reenrol(SILENT, "alice", "");
        assertEquals(0, SdkContext.getInstance().getStore().findEntries(SILENT, null).length);
        try {
            sdk.reenrol(SILENT, "alice", "");
            fail("reenrolled a user without a registration");
        } catch (UafProcessingException expected) {
        }
    }

    @Test
    public void refusesAForeignAppIdAnUnknownVersionAndUnlicensedAuthenticators() {
        // A server with a different app ID makes the SDK refuse the request with
        // UNTRUSTED_FACET_ID.
        User foreign = register("alice", only(new UafServer("https://other.example/facets").registrationRequest("alice"), SILENT), SILENT);
        assertEquals(Error.UNTRUSTED_FACET_ID.getCode(), foreign.error.getCode());
        // Text replacement changes the request's version from minor 0 to 9, which the SDK refuses
        // as UNSUPPORTED_VERSION.
        User version = register("alice", only(server.registrationRequest("alice"), SILENT).replace("\"minor\":0", "\"minor\":9"), SILENT);
        assertEquals(Error.UNSUPPORTED_VERSION.getCode(), version.error.getCode());

        // A new LicenseManager replaces whatever the shared SdkContext held. A new SDK instance is
        // then initialised with callbacks that record nothing, so waitUntil polls isInitialised
        // instead.
        SdkContext.getInstance().setLicenseManager(new LicenseManager());
        IFidoSdk unlicensed = FidoSdkFactory.getFidoSdk(app);
        unlicensed.initialise(new Bundle(), new DefaultUiClassProvider(), new IUafInitialiseCallback() {
            public void onUafInitialiseComplete() { }
            public void onUafInitialiseFailed(int code, String message) { }
        });
        waitUntil(unlicensed::isInitialised);
        // Without a licence, discovery offers an empty array of authenticators.
        assertArrayEquals(new Authenticator[0], unlicensed.discover().getAvailableAuthenticators());
    }
}

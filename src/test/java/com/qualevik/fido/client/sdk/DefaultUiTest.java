/*
 * Exercises the SDK's stock UI from a host FragmentActivity. setUp binds an AuthenticatorChooser
 * and a UserAccountChooser to host, and User forwards the SDK's choice requests to them. answer
 * plays the chooser screen the host started and feeds its result back through
 * processActivityResult, covering both cancel and pick for authenticators and for accounts. The
 * last two tests build a CaptureFragmentPagerAdapter over paged authenticators. One uses a real
 * capture fragment that completes a registration; the other uses one whose factory methods all
 * throw, which must show as an error page.
 */
package com.qualevik.fido.client.sdk;

import static com.qualevik.fido.client.sdk.FidoTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationCallback;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.ui.AbstractFidoSdkUI;
import com.qualevik.fido.client.sdk.ui.AuthenticatorChooser;
import com.qualevik.fido.client.sdk.ui.CaptureFragmentPagerAdapter;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticator;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.qualevik.fido.client.sdk.ui.UserAccountChooser;
import com.qualevik.sdk.authenticator.core.CaptureController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ados.store.AuthenticatorStore;
import standin.Device;
import standin.UafServer;

/** The SDK's default choosers and its paged UI, as a host app uses them. */
@RunWith(RobolectricTestRunner.class)
public class DefaultUiTest {

    private Application app;
    private IFidoSdk sdk;
    /**
     * JUnit makes a new instance per test, so registrations on this server do not carry over
     * between tests.
     */
    private final UafServer server = new UafServer("");
    private FragmentActivity host;
    private AuthenticatorChooser authenticatorChooser;
    private UserAccountChooser accountChooser;

    /** A host app that lets the default choosers ask the user. */
    private class User implements IUafRegistrationCallback, IUafAuthenticationCallback {
        String response;
        Error error;
        /**
         * Set only when the SDK hands its authenticators to the paged UI; the paged test polls it.
         */
        PagedUIAuthenticators paged;

        /**
         * Passes the choice to the default chooser, which starts its screen from host; answer
         * completes it later.
         */
        public void chooseAuthenticator(Authenticator[][] groups, IChooseAuthenticatorCallback callback) { authenticatorChooser.chooseAuthenticator(groups, callback); }
        public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators authenticators) { paged = authenticators; }
        public void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback callback) { accountChooser.chooseAccount(accounts, callback); }
        /**
         * Confirms every transaction as given, without showing a screen.
         */
        public void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback) { callback.onDisplayTransactionComplete(transaction); }
        public void onUafRegistrationComplete(String response) { this.response = response; }
        public void onUafRegistrationFailed(Error error) { this.error = error; }
        public void onUafAuthenticationComplete(String response) { this.response = response; }
        public void onUafAuthenticationFailed(Error error) { this.error = error; }
    }

    @Before
    public void setUp() {
        // Device.setUp runs first, so the host activity, both choosers and the SDK are built on
        // the fresh application.
        app = Device.setUp();
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Both choosers start their screens from host, which is where answer looks for them.
        authenticatorChooser = new AuthenticatorChooser(host, 7);
        accountChooser = new UserAccountChooser(host, 8);
        // An empty configuration; the paged test initialises the SDK again with its own.
        sdk = FidoTestSupport.initialise(new Bundle());
    }

    /** The request with the given policy's accepted combinations. */
    private static String accepting(String request, String accepted) {
        // Keeps only the first message of the request array. For example, accepted
        // [[{"aaid":["X"]}]] sets that message's policy to {"accepted":[[{"aaid":["X"]}]]}, and
        // the result is the message wrapped back in brackets.
        JsonObject message = JsonParser.parseString(request).getAsJsonArray().get(0).getAsJsonObject();
        message.add("policy", JsonParser.parseString("{\"accepted\":" + accepted + "}"));
        return "[" + message + "]";
    }

    private User register(String request) {
        User user = new User();
        // Returns without waiting, so the caller can answer any chooser first and then wait for
        // the outcome.
        sdk.register(request, user);
        return user;
    }

    /** The user taps a row of the chooser screen (or its cancel button for -1); the host hands the result to the chooser. */
    @SuppressWarnings("unchecked")
    private void answer(AbstractFidoSdkUI chooser, int listId, int cancelId, int row) throws Exception {
        // Takes, and so removes, the host's next started-for-result intent. The chooser must
        // already have started its screen; otherwise sent is null and the next line throws.
        ShadowActivity.IntentForResult sent = shadowOf(host).getNextStartedActivityForResult();
        // The screen's class comes from the intent's component name, so one helper serves both
        // chooser activities.
        Activity screen = Robolectric.buildActivity((Class<Activity>) Class.forName(sent.intent.getComponent().getClassName()), sent.intent).setup().get();
        ListView list = screen.findViewById(listId);
        if (row < 0) {
            screen.findViewById(cancelId).performClick();
        } else {
            // The clicked row's position is also passed as its id; row 1 is the second entry in
            // the list.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        }
        // Plays the host's onActivityResult, handing the chooser the request code it started the
        // screen with, together with the screen's result code and data.
        chooser.processActivityResult(sent.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private void waitForOutcome(User user) {
        waitUntil(() -> user.response != null || user.error != null);
    }

    @Test
    public void theAuthenticatorChooserReturnsTheChosenGroupOrACancel() throws Exception {
        // Two accepted groups, PIN and then SILENT, so the chooser has two rows.
        String groups = "[[{\"aaid\":[\"" + UafServer.PIN + "\"]}],[{\"aaid\":[\"" + UafServer.SILENT + "\"]}]]";
        User cancelled = register(accepting(server.registrationRequest("alice"), groups));
        // -1 presses cancel, which the SDK reports as USER_CANCELLED.
        answer(authenticatorChooser, com.qualevik.fidosdklib.R.id.list_view_authenticatorsets, com.qualevik.fidosdklib.R.id.choose_authenticator_cancel, -1);
        waitForOutcome(cancelled);
        assertEquals(Error.USER_CANCELLED.getCode(), cancelled.error.getCode());

        User chosen = register(accepting(server.registrationRequest("alice"), groups));
        // Row 1 is the SILENT group. Registering with it needs no capture screen, so the response
        // arrives with no further input.
        answer(authenticatorChooser, com.qualevik.fidosdklib.R.id.list_view_authenticatorsets, com.qualevik.fidosdklib.R.id.choose_authenticator_cancel, 1);
        waitForOutcome(chosen);
        // The key the server receives was made by the chosen SILENT authenticator.
        assertEquals(UafServer.SILENT, server.verifyRegistration(chosen.response).keys.get(0).aaid);
    }

    @Test
    public void theAccountChooserReturnsTheChosenAccountOrACancel() throws Exception {
        String silent = "[[{\"aaid\":[\"" + UafServer.SILENT + "\"]}]]";
        // Both accounts are registered on the silent authenticator and committed with an OK
        // result, so two keys match the request that follows.
        for (String name : new String[] { "alice", "bob" }) {
            User user = register(accepting(server.registrationRequest(name), silent));
            waitForOutcome(user);
            server.verifyRegistration(user.response);
            sdk.notifyUafResult("", (short) UafServer.OK);
        }
        User cancelled = new User();
        // The request names no user, so both accounts qualify and the SDK asks through
        // accountChooser.
        sdk.authenticate(server.authenticationRequest(null, null, UafServer.SILENT), cancelled);
        // Waits until the account screen has been started from host, because answer takes it from
        // there.
        waitUntil(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        answer(accountChooser, com.qualevik.fidosdklib.R.id.list_view_user_accounts, com.qualevik.fidosdklib.R.id.choose_user_account_cancel, -1);
        waitForOutcome(cancelled);
        assertEquals(Error.USER_CANCELLED.getCode(), cancelled.error.getCode());

        User chosen = new User();
        sdk.authenticate(server.authenticationRequest(null, null, UafServer.SILENT), chosen);
        waitUntil(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        // The offered order is read from the intent's userAccountInfos extra to find bob's row:
        // row 0 if bob is first, otherwise row 1. The intent is only peeked, so answer still finds
        // it.
        AccountInfo[] offered = new Gson().fromJson(shadowOf(host).peekNextStartedActivityForResult().intent
                .getStringExtra("userAccountInfos"), AccountInfo[].class);
        answer(accountChooser, com.qualevik.fidosdklib.R.id.list_view_user_accounts, com.qualevik.fidosdklib.R.id.choose_user_account_cancel,
                offered[0].getUserName().equals("bob") ? 0 : 1);
        waitForOutcome(chosen);
        assertEquals("bob", server.verifyAuthentication(chosen.response).keys.get(0).username);
    }

    @Test
    public void thePagedUiHandsOutAWorkingCaptureFragment() {
        Bundle config = new Bundle();
        // With "Paged", the SDK hands the authenticators to onPagedUIAuthenticatorsReady instead
        // of asking chooseAuthenticator, and the waitUntil below watches for that.
        config.putString("com.qualevik.sdk.authenticatorChoiceUI", "Paged");
        sdk = FidoTestSupport.initialise(config);
        User user = register(accepting(server.registrationRequest("alice"), "[[{\"aaid\":[\"" + UafServer.PIN + "\"]}]]"));
        waitUntil(() -> user.paged != null);
        // The policy accepts only the PIN, so page 0 is its capture fragment.
        Fragment capture = new CaptureFragmentPagerAdapter(host.getSupportFragmentManager(), user.paged).getItem(0);
        // commitNow attaches the fragment synchronously, so getView is not null below; idling the
        // looper then runs any setup the fragment posted.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, capture).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // Registering enrols the PIN, so it goes into both pin and confirm.
        for (int id : new int[] { com.qualevik.sdk.authenticator.R.id.pin, com.qualevik.sdk.authenticator.R.id.confirm }) {
            EditText field = capture.getView().findViewById(id);
            field.setText("2580");
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        }
        waitForOutcome(user);
        assertNotNull(user.response);
        assertEquals(UafServer.OK, server.verifyRegistration(user.response).code);
    }

    @Test
    public void aPageWhoseFragmentFailsShowsAnErrorPage() {
        // instances is the first set that AuthenticatorSet.buildSets makes from the PIN
        // authenticator alone, for a non-transaction operation.
        Authenticator pin = AuthenticatorStore.getInstance().getAuthenticator(UafServer.PIN);
        ados.auth.AuthenticatorSet instances = ados.auth.AuthenticatorSet.buildSets(new Authenticator[] { pin },
                ados.auth.AuthenticatorSet.OperationType.NonTransactionOperation).get(0);
        // Every way the page has to get a controller or a fragment throws, so the adapter has no
        // capture to show for it.
        PagedUIAuthenticator failing = new PagedUIAuthenticator(pin, null, new Bundle(), null, instances, new String[] { UafServer.PIN }) {
            protected CaptureController getFreshController() { throw new IllegalStateException("No capture"); }
            protected Fragment getFreshFragment() { throw new IllegalStateException("No capture"); }
            protected CaptureController getControllerWithInstanceId(String instanceId) { throw new IllegalStateException("No capture"); }
            protected Fragment getFragmentWithInstanceId(String instanceId) { throw new IllegalStateException("No capture"); }
        };
        ViewPager pager = new ViewPager(host);
        // A ViewPager with a fragment adapter needs a view id for its container, hence
        // generateViewId.
        pager.setId(View.generateViewId());
        host.setContentView(pager);
        pager.setAdapter(new CaptureFragmentPagerAdapter(host.getSupportFragmentManager(),
                new PagedUIAuthenticators(new PagedUIAuthenticator[] { failing }, true)));
        // Runs the pager's pending layout and fragment transactions so that its first child
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
        // The error page is a TextView holding the exception's message followed by a code in
        // parentheses.
        assertEquals("No capture (2007)", ((TextView) pager.getChildAt(0)).getText().toString());
    }
}

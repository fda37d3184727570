/*
 * Gives the FIDO client tests one way to start the SDK and one scripted user. initialise installs
 * a licence manager that approves every AAID, starts the SDK on the Robolectric application with
 * the default UI class provider, runs any caller steps, then blocks in waitUntil until the
 * initialise callback has fired. only rewrites a server request so its policy accepts a single
 * AAID. User answers authenticator and account prompts from its fields and stores whichever
 * response or error the SDK calls back with.
 */
package com.qualevik.fido.client.sdk;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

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
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.qualevik.fido.client.sdk.ui.TransactionDisplayer;
import com.qualevik.sdk.authenticator.DefaultUiClassProvider;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.Device;

/** Starts the SDK as the FIDO tests need it: the AAIDs under test licensed, the options given. */
final class FidoTestSupport {

    private FidoTestSupport() {
    }

    /** Initialises the SDK, running whileStarting first (e.g. to answer the screens it opens), and waits until it is ready. */
    static IFidoSdk initialise(Bundle config, Runnable... whileStarting) {
        // Set first, ahead of getFidoSdk and initialise, so any licence check made through the
        // SdkContext singleton says yes to whatever AAID a test uses.
        SdkContext.getInstance().setLicenseManager(new LicenseManager() {
            @Override
            public boolean isLicensed(String aaid) {
                return true;
            }
        });
        IFidoSdk sdk = FidoSdkFactory.getFidoSdk(RuntimeEnvironment.getApplication());
        // A one-element array because the anonymous callback can only change state through an
        // effectively final reference; waitUntil below reads the flag.
        final boolean[] complete = new boolean[1];
        sdk.initialise(config, new DefaultUiClassProvider(), new IUafInitialiseCallback() {
            public void onUafInitialiseComplete() { complete[0] = true; }
            // A failed start throws AssertionError, carrying the SDK's message, from inside the
            // callback.
            public void onUafInitialiseFailed(int code, String message) { throw new AssertionError(message); }
        });
        // Steps run after initialise has been called but before the wait, so a step can answer a
        // screen the start is blocked on; waiting first would time out in that case.
        for (Runnable step : whileStarting) {
            step.run();
        }
        waitUntil(() -> complete[0]);
        return sdk;
    }

    /** Runs the main looper (and lets worker threads run) until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        // The test fails with "timed out" when runUntil returns false for this condition within
        // the 5000 it is given.
        assertTrue("timed out", new Device().runUntil(condition, 5000));
    }

    /** The server's registration request with its policy narrowed to one AAID. */
    static String only(String request, String aaid) {
        // Only the first message of the request array is kept; any further messages are dropped
        // from the result.
        JsonObject message = JsonParser.parseString(request).getAsJsonArray().get(0).getAsJsonObject();
        // Replaces the whole policy: with aaid "ABCD#0001" it becomes
        // {"accepted":[[{"aaid":["ABCD#0001"]}]]}. The AAID is spliced into the JSON text as is,
        // so it must hold no quote or backslash.
        message.add("policy", JsonParser.parseString("{\"accepted\":[[{\"aaid\":[\"" + aaid + "\"]}]]}"));
        // Wrapped back into a one-element array, the shape the request came in.
        return "[" + message + "]";
    }

    /** Answers the SDK's questions as a user would, and records the outcome. */
    static class User implements IUafRegistrationCallback, IUafAuthenticationCallback, IUafDeregistrationCallback {
        /**
         * aaid picks the authenticator group, account is the name given back when asked to choose
         * an account, and response holds the last successful registration or authentication reply.
         */
        String aaid, account, response;
        Error error;
        /**
         * The accounts the SDK last offered, kept for the test to inspect.
         */
        AccountInfo[] accounts;
        boolean done;
        /**
         * Must be set before any transaction is shown, because displayTransaction calls it without
         * a null check.
         */
        TransactionDisplayer displayer;

        User() { }
        User(String aaid) { this.aaid = aaid; }

        public void chooseAuthenticator(Authenticator[][] groups, IChooseAuthenticatorCallback callback) {
            for (Authenticator[] group : groups) {
                // A group is matched by its first authenticator only; a User built without an AAID
                // matches none, since equals(null) is false.
                if (group[0].getAaid().equals(aaid)) {
                    callback.onChooseAuthenticatorComplete(group);
                    return;
                }
            }
            // No group matched, so the choice completes with null.
            callback.onChooseAuthenticatorComplete(null);
        }
        public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators authenticators) { }
        public void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback callback) {
            this.accounts = accounts;
            // Always answers with the preset account name, whether or not it is among the offered
            // ones.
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
        /**
         * The code and message are wrapped into an Error so every kind of failure ends up in the
         * same field.
         */
        public void onUafDeregistrationFailed(int code, String message) { error = new Error(code, message); }
    }
}

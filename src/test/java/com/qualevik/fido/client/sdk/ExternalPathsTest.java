/*
 * Drives registration, authentication and deregistration through two other apps: an external UAF
 * client and an ASM. install registers each as an activity answering FIDO_OPERATION intents of its
 * MIME type. After each SDK call, playOtherApps opens the screen the SDK starts and answers every
 * intent it sends, until that screen finishes. The reply is UafAuthenticatorApp.answer, or a
 * cancel when noAnswer is set. The fields are rebuilt for each test, so keys the client or asm
 * hold never carry over.
 */
package com.qualevik.fido.client.sdk;

import static com.qualevik.fido.client.sdk.FidoTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.qualevik.fido.client.sdk.FidoTestSupport.User;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.internal.SdkContext;
import com.qualevik.fido.client.sdk.model.Authenticator;

import static com.qualevik.fido.client.sdk.FidoTestSupport.only;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import ados.store.AuthenticatorStore;
import standin.Device;
import standin.UafAuthenticatorApp;
import standin.UafServer;

/** External UAF clients and ASMs (other apps, played by a stand-in) through the SDK, against the stand-in UAF server. */
@RunWith(RobolectricTestRunner.class)
public class ExternalPathsTest {

    /**
     * Each AAID is the one its UafAuthenticatorApp serves; a policy built with only() accepts just
     * one of them, so the SDK goes through that app.
     */
    private static final String CLIENT_AAID = "FFFF#0001", ASM_AAID = "FFFF#0002";

    private Application app;
    private IFidoSdk sdk;
    private final UafServer server = new UafServer("");
    private final UafAuthenticatorApp client = new UafAuthenticatorApp(CLIENT_AAID);
    private final UafAuthenticatorApp asm = new UafAuthenticatorApp(ASM_AAID);
    /**
     * False unless a test sets it; when set, every intent gets RESULT_CANCELED instead of an
     * answer.
     */
    private boolean noAnswer;


    @Before
    public void initialise() {
        app = Device.setUp();
        // Both apps are installed before the SDK is initialised with EMBEDDED_AND_NATIVE and with
        // playOtherApps; after this, the discovery test finds both apps' AAIDs.
        install("standin.client", "application/fido.uaf_client+json");
        install("standin.asm", "application/fido.uaf_asm+json");
        Bundle config = new Bundle();
        config.putString("com.qualevik.sdk.supportNativeAuthenticators", "EMBEDDED_AND_NATIVE");
        sdk = FidoTestSupport.initialise(config, this::playOtherApps);
    }

    /** Another app whose activity answers the FIDO intents of the given type. */
    private void install(String packageName, String type) {
        // The component is the package name plus .Main; playOtherApps later tells the apps apart
        // by package name alone.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter("org.fidoalliance.intent.FIDO_OPERATION");
        try {
            // A malformed type is a broken test setup, so the checked exception is turned into an
            // AssertionError.
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        // An implicit intent sent with startActivity resolves only to activities whose filter has
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Opens the screen the SDK starts and lets the stand-in apps answer each intent it sends until it closes. */
    @SuppressWarnings("unchecked")
    private void playOtherApps() {
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Consumes the intent, so the next playOtherApps call waits for a new one.
        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity screen;
        try {
            screen = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ShadowActivity shadow = shadowOf(screen);
        while (true) {
            // Each pass waits either for the screen to finish, which ends the loop, or for a new
            // for-result intent; the loop has no other exit.
            waitUntil(() -> screen.isFinishing() || shadow.peekNextStartedActivityForResult() != null);
            if (screen.isFinishing()) {
                return;
            }
            ShadowActivity.IntentForResult sent = shadow.getNextStartedActivityForResult();
            if (sent.requestCode < 0) {
                continue; // a screen the SDK started, not an intent to another app
            }
            // Any package other than standin.client is treated as the ASM.
            UafAuthenticatorApp other = sent.intent.getComponent().getPackageName().equals("standin.client") ? client : asm;
            if (noAnswer) {
                // A cancel with no data; the SDK reports this as USER_CANCELLED, which
                // anExternalClientThatGivesNoAnswerIsACancel checks.
                shadow.receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
            } else {
                // receiveResult delivers the app's answer back to the screen as its activity
                // result.
                shadow.receiveResult(sent.intent, Activity.RESULT_OK, other.answer(sent.intent));
            }
        }
    }

    /** The request with a policy that accepts exactly the given AAID. */
    private void registerAuthenticateAndDeregister(String aaid, UafAuthenticatorApp other) {
        // Runs the three operations in order through the app serving aaid, each followed by
        // playOtherApps to answer its intents. The registration is committed with an OK result
        // before authenticating. Deregistration must leave no key for the AAID in the other app or
        // in the SDK's store.
        User registration = new User(aaid);
        sdk.register(only(server.registrationRequest("alice"), aaid), registration);
        playOtherApps();
        waitUntil(() -> registration.response != null || registration.error != null);
        assertEquals(UafServer.OK, server.verifyRegistration(registration.response).code);
        // Reports the server's OK, so the SDK keeps the registration that the authentication then
        // uses.
        sdk.notifyUafResult("", (short) UafServer.OK);

        User authentication = new User(aaid);
        sdk.authenticate(server.authenticationRequest("alice", null, aaid), authentication);
        playOtherApps();
        waitUntil(() -> authentication.response != null || authentication.error != null);
        assertEquals(UafServer.OK, server.verifyAuthentication(authentication.response).code);

        User deregistration = new User(aaid);
        sdk.deregister(server.deregistrationRequest("alice"), deregistration);
        playOtherApps();
        // Deregistration signals completion through done rather than a response string.
        waitUntil(() -> deregistration.done || deregistration.error != null);
        assertTrue(other.keys.isEmpty());
        assertEquals(0, SdkContext.getInstance().getStore().findEntries(aaid, null).length);
    }

    @Test
    public void discoveryListsTheClientsAndTheAsmsAuthenticators() {
        List<String> aaids = new ArrayList<>();
        for (Authenticator authenticator : sdk.discover().getAvailableAuthenticators()) {
            aaids.add(authenticator.getAaid());
        }
        assertTrue(aaids.toString(), aaids.contains(CLIENT_AAID) && aaids.contains(ASM_AAID));
    }

    @Test
    public void registerAuthenticateAndDeregisterThroughAnExternalClient() {
        registerAuthenticateAndDeregister(CLIENT_AAID, client);
    }

    @Test
    public void registerAuthenticateAndDeregisterThroughAnAsm() {
        registerAuthenticateAndDeregister(ASM_AAID, asm);
    }

    @Test
    public void aRegistrationTheServerRefusesIsUndoneOnTheAsm() {
        User registration = new User(ASM_AAID);
        sdk.register(only(server.registrationRequest("alice"), ASM_AAID), registration);
        playOtherApps();
        waitUntil(() -> registration.response != null || registration.error != null);
        // The ASM holds the new key before any server verdict reaches the SDK.
        assertFalse(asm.keys.isEmpty());

        // What notifyUafResult asks of the registration's set when the server refuses it.
        Error[] abort = new Error[1];
        boolean[] done = new boolean[1];
        // 1498 is not UafServer.OK, so the manager undoes the registration by sending the ASM
        // intents, which the following playOtherApps answers.
        AuthenticatorStore.getInstance().getEntry(ASM_AAID).getAuthenticatorManager()
                .onOperationResult(1498, "", error -> { abort[0] = error; done[0] = true; });
        playOtherApps();
        waitUntil(() -> done[0]);
        // A null error means the undo succeeded, and the ASM's keys are empty again.
        assertNull(abort[0]);
        assertTrue(asm.keys.isEmpty());
    }

    @Test
    public void anExternalClientThatGivesNoAnswerIsACancel() {
        // Makes playOtherApps cancel every intent instead of answering it.
        noAnswer = true;
        User user = new User(CLIENT_AAID);
        sdk.register(only(server.registrationRequest("alice"), CLIENT_AAID), user);
        playOtherApps();
        waitUntil(() -> user.response != null || user.error != null);
        assertEquals(Error.USER_CANCELLED.getCode(), user.error.getCode());
    }
}

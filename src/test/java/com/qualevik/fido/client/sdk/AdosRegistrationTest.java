/*
 * Runs a PIN registration through an ADoS authenticator under Robolectric. installAsset writes an
 * asset naming AdosPasscodeAuthenticator, and FidoTestSupport.initialise then picks it up.
 * register drives the SDK, then the CaptureActivity it starts, then the server check in
 * User.onServerData, until either outcome callback fires. The asset must be added before
 * initialise runs. AdosPasscodeAuthenticator.terminations is static, so register clears it before
 * each run. The tests check the committed registration, the data encryption key taken from a
 * configured certificate chain, and the loading of a versioned hand factor.
 */
package com.qualevik.fido.client.sdk;

import static com.qualevik.fido.client.sdk.FidoTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationExCallback;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.qualevik.sdk.authenticator.AuthenticatorInstance.VerificationFactor;
import com.qualevik.sdk.authenticator.AuthenticatorUtils;
import com.qualevik.sdk.authenticator.capture.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ados.session.AdosKeyStore;
import standin.Device;
import standin.AdosPasscodeAuthenticator;
import standin.UafServer;

/** Registration on an ADoS authenticator (a stand-in loaded from the assets as the SDK loads them), with its server round trip; a versioned factor loaded the same way. */
@RunWith(RobolectricTestRunner.class)
public class AdosRegistrationTest {

    /**
     * The only AAID accepted by the policy that register writes into the request, so
     * chooseAuthenticator is offered a single group.
     */
    private static final String ADOS_PASSCODE = "D409#8302";

    /**
     * JUnit builds a new test instance for each test method, so each test starts with a server
     * that has seen no registration.
     */
    private final UafServer server = new UafServer("");

    /** Enters the PIN and lets the server check the captured data. */
    private class User implements IUafRegistrationExCallback {
        /**
         * Outcome fields polled by register's waitUntil and read by the tests; serverCode keeps
         * the code the server gave in onServerData.
         */
        String response;
        Error error;
        int serverCode;

        /**
         * Takes the first group without asking; the policy register sends has exactly one accepted
         * group, so groups[0] is that group.
         */
        public void chooseAuthenticator(Authenticator[][] groups, IChooseAuthenticatorCallback callback) { callback.onChooseAuthenticatorComplete(groups[0]); }
        public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators authenticators) { }
        public void onServerData(String captureData, IServerDataAuthenticateCallback callback) {
            // The server's verdict on the captured data goes back to the SDK as a short; the first
            // test expects UafServer.OK here, a response, and one recorded termination.
            serverCode = server.verifyRegistration(captureData).code;
            callback.onServerAuthenticateComplete("", (short) serverCode);
        }
        public void onUafRegistrationComplete(String response) { this.response = response; }
        public void onUafRegistrationFailed(Error error) { this.error = error; }
    }

    /**
     * Adds to the app's assets a file that names the stand-in's class, which the authenticator
     * SDK reads to load it.
     */
    private static void installAsset(Application app, String name) throws Exception {
        // The entry sits under assets/ inside a temporary zip with an .apk suffix, so once added
        // as an asset path it is visible as an asset file under the given name. Its content is
        // only the class name's bytes in the platform default charset.
        File apk = File.createTempFile("ados", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + name));
            zip.write(AdosPasscodeAuthenticator.class.getName().getBytes());
        }
        // addAssetPath is not public API, so it is reached by reflection on the application's
        // AssetManager; this has to happen before FidoTestSupport.initialise for the factor to be
        // found.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), apk.getPath());
    }

    /** Registers alice on the ADoS authenticator with the given configuration, entering the PIN. */
    private User register(Bundle config) throws Exception {
        // terminations is a static list that accumulates across tests, so it is emptied before the
        // run whose terminations the first test counts.
        AdosPasscodeAuthenticator.terminations.clear();
        Application app = Device.setUp();
        installAsset(app, "AuthenticatorFactor__ADOS_PASSCODE.clz");
        IFidoSdk sdk = FidoTestSupport.initialise(config);

        // Takes the first message of the server's request array and replaces its policy with one
        // accepting only ADOS_PASSCODE. The message is then wrapped in brackets again, because
        // register is given the array form.
        JsonObject request = JsonParser.parseString(server.registrationRequest("alice")).getAsJsonArray().get(0).getAsJsonObject();
        request.add("policy", JsonParser.parseString("{\"accepted\":[[{\"aaid\":[\"" + ADOS_PASSCODE + "\"]}]]}"));
        User user = new User();
        sdk.register("[" + request + "]", user);
        // peek leaves the intent in place, so getNextStartedActivity on the next line can take it
        // to build the CaptureActivity.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Activity screen = Robolectric.buildActivity(CaptureActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Runs the work the capture screen posted to the main looper, so the PIN fields exist
        // before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // A registration enrols the PIN, so it is typed twice, into pin and then confirm, each
        // submitted with an Enter key-up event.
        for (int id : new int[] { com.qualevik.sdk.authenticator.R.id.pin, com.qualevik.sdk.authenticator.R.id.confirm }) {
            EditText field = screen.findViewById(id);
            field.setText("2580");
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        }
        // Returns once either callback has fired; on failure response stays null and the tests'
        // assertNotNull catches it.
        waitUntil(() -> user.response != null || user.error != null);
        return user;
    }

    @Test
    public void theCaptureGoesToTheServerAndA1200CommitsTheRegistration() throws Exception {
        User user = register(new Bundle());
        assertEquals(UafServer.OK, user.serverCode);
        assertNotNull(user.response);
        // Exactly one termination was recorded during the run, and it carried true.
        assertEquals(Arrays.asList(true), AdosPasscodeAuthenticator.terminations);
    }

    @Test
    public void theSessionsDataEncryptionKeyIsThePublicKeyOfItsCertificate() throws Exception {
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        // The keystore file is opened relative to the working directory and unlocked with its
        // password; the certificate is taken from the first alias.
        try (FileInputStream in = new FileInputStream("stubs/host/standin/untrusted.p12")) {
            p12.load(in, "standin".toCharArray());
        }
        Certificate certificate = p12.getCertificate(p12.aliases().nextElement());
        Bundle config = new Bundle();
        // The chain is given as PEM: the certificate's DER encoding in MIME Base64 between BEGIN
        // and END CERTIFICATE lines.
        config.putString("com.qualevik.sdk.ados.decChain", "-----BEGIN CERTIFICATE-----\n"
                + java.util.Base64.getMimeEncoder().encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n");
        config.putString("com.qualevik.sdk.ados.dekId", "dek-1");
        User user = register(config);
        assertNotNull(user.response);
        // The key the session stores as its DEK must be, byte for byte, the encoded public key of
        // that certificate, and its id must be the configured one.
        assertArrayEquals(certificate.getPublicKey().getEncoded(), AdosKeyStore.getDek());
        assertEquals("dek-1", AdosKeyStore.getDekId());
    }

    @Test
    public void aVersionedHandFactorIsLoadedFromItsAsset() throws Exception {
        // The asset name ends in HAND_2 to pair with the hand version 2 set in the config below.
        // Like every asset installAsset writes, it names AdosPasscodeAuthenticator.
        installAsset(Device.setUp(), "AuthenticatorFactor__HAND_2.clz");
        Bundle config = new Bundle();
        config.putString("com.qualevik.sdk.hand.version", "2");
        FidoTestSupport.initialise(config);
        assertNotNull(AuthenticatorUtils.getAuthenticator(VerificationFactor.HAND));
    }
}

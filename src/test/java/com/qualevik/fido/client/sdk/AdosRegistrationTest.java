package com.qualevik.fido.client.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.FidoSdkFactory;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationExCallback;
import com.qualevik.fido.client.sdk.core.internal.LicenseManager;
import com.qualevik.fido.client.sdk.core.internal.SdkContext;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.qualevik.sdk.authenticator.DefaultUiClassProvider;
import com.qualevik.sdk.authenticator.capture.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.AdosPasscodeAuthenticator;
import standin.UafServer;
import standin.keystore.AndroidKeyStoreProvider;

/** Registration on an ADoS authenticator (a stand-in loaded from the assets as the SDK loads them), with its server round trip. */
@RunWith(RobolectricTestRunner.class)
public class AdosRegistrationTest {

    private static final String ADOS_PASSCODE = "D409#8302";

    private final UafServer server = new UafServer("");

    /** Enters the PIN and lets the server check the captured data. */
    private class User implements IUafRegistrationExCallback {
        String response;
        Error error;
        int serverCode;

        public void chooseAuthenticator(Authenticator[][] groups, IChooseAuthenticatorCallback callback) { callback.onChooseAuthenticatorComplete(groups[0]); }
        public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators authenticators) { }
        public void onServerData(String captureData, IServerDataAuthenticateCallback callback) {
            serverCode = server.verifyRegistration(captureData).code;
            callback.onServerAuthenticateComplete("", (short) serverCode);
        }
        public void onUafRegistrationComplete(String response) { this.response = response; }
        public void onUafRegistrationFailed(Error error) { this.error = error; }
    }

    /**
     * Adds to the app's assets the file that names the ADoS passcode class, which the
     * authenticator SDK reads to load it.
     */
    private static void installAdosAsset(Application app) throws Exception {
        File apk = File.createTempFile("ados", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/AuthenticatorFactor__ADOS_PASSCODE.clz"));
            zip.write(AdosPasscodeAuthenticator.class.getName().getBytes());
        }
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), apk.getPath());
    }

    private interface Condition { boolean met(); }

    private static void waitUntil(Condition condition) {
        for (int i = 0; i < 500 && !condition.met(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue("timed out", condition.met());
    }

    @Test
    public void theCaptureGoesToTheServerAndA1200CommitsTheRegistration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installAdosAsset(app);
        AndroidKeyStoreProvider.install();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{0x30, 0x01, 0x02})};
        SdkContext.getInstance().setLicenseManager(new LicenseManager() {
            @Override
            public boolean isLicensed(String aaid) {
                return true;
            }
        });
        IFidoSdk sdk = FidoSdkFactory.getFidoSdk(app);
        final boolean[] complete = new boolean[1];
        sdk.initialise(new Bundle(), new DefaultUiClassProvider(), new IUafInitialiseCallback() {
            public void onUafInitialiseComplete() { complete[0] = true; }
            public void onUafInitialiseFailed(int code, String message) { throw new AssertionError(message); }
        });
        waitUntil(() -> complete[0]);

        JsonObject request = JsonParser.parseString(server.registrationRequest("alice")).getAsJsonArray().get(0).getAsJsonObject();
        request.add("policy", JsonParser.parseString("{\"accepted\":[[{\"aaid\":[\"" + ADOS_PASSCODE + "\"]}]]}"));
        User user = new User();
        sdk.register("[" + request + "]", user);
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Activity screen = Robolectric.buildActivity(CaptureActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[] { com.qualevik.sdk.authenticator.R.id.pin, com.qualevik.sdk.authenticator.R.id.confirm }) {
            EditText field = screen.findViewById(id);
            field.setText("2580");
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        }
        waitUntil(() -> user.response != null || user.error != null);
        assertEquals(UafServer.OK, user.serverCode);
        assertNotNull(user.response);
        assertEquals(Arrays.asList(true), AdosPasscodeAuthenticator.terminations);
    }
}

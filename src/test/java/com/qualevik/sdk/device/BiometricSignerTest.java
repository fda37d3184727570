/*
 * Drives BiometricSigner against the platform biometric prompt as simulated by Robolectric's
 * shadows. setUp installs the device key store provider, initialises the crypto manager, marks
 * biometric authentication as available, and starts a signer for the fp-key label with a fixed
 * challenge, so every test begins with a prompt session already open. The tests then complete that
 * session successfully, fail it and lock it out, or cancel it and open a second one. The shared
 * callback keeps a successful signature in one field and records failures and errors as strings in
 * an ordered list.
 */
package com.qualevik.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.qualevik.sdk.crypto.CryptoManager;
import com.qualevik.sdk.crypto.SecureStorageFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import standin.keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class BiometricSignerTest {

    private FragmentActivity activity;
    private BiometricSigner signer;
    private final List<String> events = new ArrayList<>();
    /**
     * Stays null until onSuccess runs, so a null value after a session shows that no signature was
     * produced.
     */
    private byte[] signature;

    private final AuthenticationCallback callback = new AuthenticationCallback() {
        @Override
        public void onSuccess(byte[] signatureData) {
            signature = signatureData;
        }

        @Override
        public void onError(int errCode, CharSequence errString) {
            // The code is part of the string so a test can look for one specific error, such as
            // the lockout code.
            events.add("error " + errCode);
        }

        @Override
        public void onAttemptFailed(int failedAttemptsSoFar) {
            // Records the running count the signer passes, so the first rejection shows up as
            // "failed 1".
            events.add("failed " + failedAttemptsSoFar);
        }
    };

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CryptoManager.getInstance().init(activity.getApplicationContext(), null, t -> { });
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // EC key with a crypto object; BiometricSigner adds the authentication requirement.
        signer = new BiometricSigner(activity, activity, "fp-key", 0x10 | 8, null);
        // These bytes are the data the signature covers; the success test verifies against the
        // same bytes.
        signer.setChallenge("challenge".getBytes());
        signer.authenticate(callback);
        // Idling runs the posted work that shows the prompt, so ShadowBiometricPrompt has a
        // current session for each test to complete or fail.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        AndroidKeyStoreProvider.uninstall();
    }

    @Test
    public void signsAfterSuccessfulPrompt() throws Exception {
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(signature);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        Context context = activity.getApplicationContext();
        // A separate key store from the factory, with null options, looks up the fp-key public
        // key, so the signature must come from the key stored under that label.
        verifier.initVerify(SecureStorageFactory.createSecureKeyStore(context, null).getPublicKey("fp-key"));
        verifier.update("challenge".getBytes());
        assertTrue(verifier.verify(signature));
    }

    @Test
    public void reportsRejectedFingerAndLockout() {
        ShadowBiometricPrompt.failCurrentSessionOnce();
        shadowOf(Looper.getMainLooper()).idle();
        // After one rejected attempt, the lockout error ends the session; the assertions then
        // expect "failed 1" as the first event, the lockout code among the events and no
        // signature.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(signature);
        assertEquals("failed 1", events.get(0));
        assertTrue(events.contains("error " + BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT));
    }

    @Test
    public void promptShowsTheOptionsTheSignerWasGiven() throws Exception {
        // The session from setUp is cancelled and the looper idled first, so the current prompt
        // checked below is the one the second signer opens.
        signer.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle options = new Bundle();
        options.putString("title", "Approve the login");
        // Same label and flags as setUp; only the options differ, and their title entry is
        // expected as the prompt's title.
        new BiometricSigner(activity, activity, "fp-key", 0x10 | 8, options).authenticate(callback);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Approve the login", ShadowBiometricPrompt.getCurrentPrompt().getTitle().toString());
    }
}

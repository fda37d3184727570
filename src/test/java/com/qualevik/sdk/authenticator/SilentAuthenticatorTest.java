/*
 * Exercises the silent authenticator through SdkTestSupport, which starts the SDK and clears its
 * stores before each test. One test registers a key, signs with it and verifies it by name, then
 * shows that verifying an unregistered name reports exactly one error and no names. Another checks
 * that registering leaves entries in the default preference file untouched. A third shows that a
 * start which failed does not stop a later start from succeeding.
 */
package com.qualevik.sdk.authenticator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.qualevik.sdk.authenticator.AuthenticatorInstance.VerificationFactor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SilentAuthenticatorTest extends SdkTestSupport {

    @Test
    public void registersAndVerifiesWithoutAScreen() throws Exception {
        AuthenticatorInstance silent = authenticator(VerificationFactor.SILENT);
        Events registered = new Events();
        silent.register("silentkey", new Bundle(), registered);
        // Registration reports completion by passing the key name to onMessage, and polling for
        // that message is what orders the calls after it.
        waitUntil(() -> registered.messages.contains("silentkey"));
        // The key store type the registration reported is read from the extras and reused both for
        // signing and as the value of every pair that keys builds for verify.
        String order = silent.getExtras().getString("keyStoreType");
        assertNotNull(silent.signData("silentkey", order, new byte[]{7}));

        Events verified = new Events();
        silent.verify(keys(order, "silentkey"), new Bundle(), verified);
        waitUntil(() -> verified.names != null);
        assertArrayEquals(new String[]{"silentkey"}, verified.names);

        Events unknown = new Events();
        silent.verify(keys(order, "otherkey"), new Bundle(), unknown);
        waitUntil(() -> !unknown.errors.isEmpty());
        // Idling the main looper after the first error lets any further callbacks posted there
        // run, so the single-element list and the null names check see everything that was
        // reported.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(2005), unknown.errors);
        assertNull(unknown.names);
    }

    @Test
    public void leavesTheHostAppsOwnPreferencesAlone() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Both entries are written before the SDK registers anything, so a register that rewrote
        // or cleared them would change the values read back below.
        prefs.edit().putString("extensions", "on").putString("extensionsShown", "2").commit();
        AuthenticatorInstance silent = authenticator(VerificationFactor.SILENT);
        Events registered = new Events();
        silent.register("silentkey", new Bundle(), registered);
        waitUntil(() -> registered.messages.contains("silentkey"));
        assertEquals("on", prefs.getString("extensions", null));
        assertEquals("2", prefs.getString("extensionsShown", null));
        assertNotNull(silent.getExtras().getString("keyStoreType"));
    }

    @Test
    public void startsAgainAfterAStartThatFailed() {
        // The first start gets arguments it rejects and must return the Throwable handed to
        // onFailure; the second, with empty arguments, must return true.
        assertTrue(start(ext("cipherAlgorithm", "DES")) instanceof Throwable);
        assertEquals(true, start(new Bundle()));
    }
}

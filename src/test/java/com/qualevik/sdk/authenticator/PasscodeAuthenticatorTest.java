/*
 * Drives the passcode authenticator through its capture screen. enrol registers a key by typing
 * the same code into the PIN and confirm fields, then returns the key store type that later verify
 * and signData calls need to find the key. The tests cover signing only within a set time-out,
 * short and weak codes, lock-out and its expiry, a store with no wait after failures, a
 * host-managed capture fragment, the bare capture screen, and reset. Each test that uses enrol
 * first sets the passcode field.
 */
package com.qualevik.sdk.authenticator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.qualevik.sdk.authenticator.AuthenticatorInstance.LockState;
import com.qualevik.sdk.authenticator.AuthenticatorInstance.NameValuePair;
import com.qualevik.sdk.authenticator.AuthenticatorInstance.VerificationFactor;
import com.qualevik.sdk.authenticator.capture.CaptureActivity;
import com.qualevik.sdk.authenticator.capture.FingerprintRegistrationFragment;
import com.qualevik.sdk.authenticator.capture.NotSupportedFragment;
import com.qualevik.sdk.authenticator.capture.PasscodeCaptureFragment;
import com.qualevik.sdk.authenticator.core.CaptureController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.SignatureException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PasscodeAuthenticatorTest extends SdkTestSupport {

    private AuthenticatorInstance passcode;

    /** @return the key store the key was made in, as registration reports it. */
    private String enrol(String pin, Bundle extensions) throws Exception {
        Events events = new Events();
        // The extensions bundle goes straight to registration, so a test can set options such as
        // sign.timeout at enrolment.
        passcode.register("passkey", extensions, events);
        Activity screen = openCapture();
        // The code is typed into both pin and confirm, since enrolment takes it twice.
        type(screen, R.id.pin, pin);
        type(screen, R.id.confirm, pin);
        waitUntil(() -> events.messages.contains("passkey"));
        return passcode.getExtras().getString("keyStoreType");
    }

    @Test
    public void enrolsVerifiesAndSignsOnlyWithinTheTimeout() throws Exception {
        passcode = authenticator(VerificationFactor.PASSCODE);
        String order = enrol("2580", ext("sign.timeout", "2000"));
        assertNotNull(passcode.signData("passkey", order, new byte[]{1, 2}));

        Events events = new Events();
        passcode.verify(keys(order, "passkey"), new Bundle(), events);
        Activity screen = openCapture();
        type(screen, R.id.pin, "1111");
        // One extras event marks the wrong code as handled; the failure message is checked only
        // after it arrives.
        waitUntil(() -> events.extras.size() == 1);
        assertShown(screen, screen.getString(R.string.passcode_verify_failed));
        // The screen stays open after a wrong code, so the correct one is typed into it without
        // reopening.
        type(screen, R.id.pin, "2580");
        waitUntil(() -> events.names != null);
        assertArrayEquals(new String[]{"passkey"}, events.names);

        // 2100 ms is 100 ms past the 2000 given as sign.timeout at enrolment, so the next signData
        // must throw SignatureException.
        Thread.sleep(2100);
        try {
            passcode.signData("passkey", order, new byte[]{1, 2});
            fail("signed after the time-out");
        } catch (SignatureException expected) {
        }
    }

    /** A host's own screen shows the capture fragment of a controller it started, as a pager shows its current page. */
    @Test
    public void aControllerReportsTheCaptureToItsListener() throws Exception {
        passcode = authenticator(VerificationFactor.PASSCODE);
        NameValuePair[] enrolled = keys(enrol("2580", new Bundle()), "passkey");
        Events events = new Events();
        // The controller is started first, and its instance id ties the fragment created next to
        // the same authentication.
        CaptureController controller = passcode.startAuthentication(enrolled, new Bundle(), events);
        Fragment capture = passcode.createAuthenticationFragment(controller.getInstanceId(), enrolled, new Bundle(), events);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, capture).commitNow();
        // The test makes setMenuVisibility(true) by hand after the add, the call a pager makes on
        // the page it shows.
        capture.setMenuVisibility(true);
        type(host, R.id.pin, "2580");
        waitUntil(() -> events.names != null);
        assertArrayEquals(new String[]{"passkey"}, events.names);
    }

    @Test
    public void refusesShortAndWeakCodes() throws Exception {
        passcode = authenticator(VerificationFactor.PASSCODE);
        Events events = new Events();
        // weakcodes lists the comma-separated codes to refuse as weak.
        passcode.register("passkey", ext("weakcodes", "1234,0000"), events);
        Activity screen = openCapture();
        // Two digits draw the too-short message. 1234 is long enough but is in the list, so it
        // draws the too-weak message. 1357 is neither, so it completes enrolment.
        type(screen, R.id.pin, "12");
        type(screen, R.id.confirm, "12");
        assertShown(screen, screen.getString(R.string.passcode_too_short));
        type(screen, R.id.pin, "1234");
        type(screen, R.id.confirm, "1234");
        assertShown(screen, screen.getString(R.string.passcode_too_weak));
        type(screen, R.id.pin, "1357");
        type(screen, R.id.confirm, "1357");
        waitUntil(() -> events.messages.contains("passkey"));
    }

    @Test
    public void locksAfterTheMaximumAttemptsAndUnlocksWhenTheTimeIsUp() throws Exception {
        passcode = authenticator(VerificationFactor.PASSCODE);
        String order = enrol("2580", new Bundle());
        Events events = new Events();
        // At most two attempts, then a suspension of 1000 ms; both wrong codes go into the same
        // screen.
        passcode.verify(keys(order, "passkey"), ext("lock.max.attempts", "2", "lock.suspend.init", "1000"), events);
        Activity screen = openCapture();
        type(screen, R.id.pin, "1111");
        type(screen, R.id.pin, "1112");
        waitUntil(() -> events.errors.contains(7));
        assertEquals(LockState.TEMPORARY, passcode.getLockState());

        Events locked = new Events();
        passcode.verify(keys(order, "passkey"), new Bundle(), locked);
        // Checked without waiting or opening a screen, because a verify during the lock reports 7
        // straight away.
        assertTrue(locked.errors.contains(7));

        // 1100 ms passes the 1000 set as lock.suspend.init, so the state reads UNLOCKED and the
        // right code verifies again.
        Thread.sleep(1100);
        assertEquals(LockState.UNLOCKED, passcode.getLockState());
        Events unlocked = new Events();
        passcode.verify(keys(order, "passkey"), new Bundle(), unlocked);
        type(openCapture(), R.id.pin, "2580");
        waitUntil(() -> unlocked.names != null);
    }

    @Test
    public void keepsFailingPastTheMaximumWhenTheStoreSetsNoWait() throws Exception {
        passcode = authenticator(VerificationFactor.PASSCODE);
        String order = enrol("2580", new Bundle());
        // Both the initial suspension and its increment are zero, so passing the maximum brings no
        // wait.
        Bundle noWait = ext("lock.max.attempts", "2", "lock.suspend.init", "0", "lock.suspend.inc", "0");
        Events events = new Events();
        passcode.verify(keys(order, "passkey"), noWait, events);
        Activity screen = openCapture();
        type(screen, R.id.pin, "1111");
        type(screen, R.id.pin, "1112");
        waitUntil(() -> events.errors.contains(2003));

        Events again = new Events();
        passcode.verify(keys(order, "passkey"), noWait, again);
        // A third wrong code, past the maximum of two, still fails with 2003 in a new session.
        type(openCapture(), R.id.pin, "1113");
        waitUntil(() -> again.errors.contains(2003));
    }

    @Test
    public void saysSoWhenNoCodeIsTypedAndLetsTheUserTypeIt() throws Exception {
        passcode = authenticator(VerificationFactor.PASSCODE);
        String order = enrol("2580", new Bundle());
        Events events = new Events();
        passcode.verify(keys(order, "passkey"), new Bundle(), events);
        Activity screen = openCapture();
        // An empty entry shows the empty-code message and leaves the screen open for another try.
        type(screen, R.id.pin, "");
        assertShown(screen, screen.getString(R.string.passcode_empty));
        type(screen, R.id.pin, "2580");
        waitUntil(() -> events.names != null);
    }

    @Test
    public void captureScreenWithoutAFragmentOrAfterItsCaptureTakesACancel() throws Exception {
        // An intent whose ids have nothing behind them gets the NotSupportedFragment.
        Intent bare = new Intent(app, CaptureActivity.class).putExtra("extra.id", "none").putExtra("extra.handler.id", "none");
        FragmentActivity screen = Robolectric.buildActivity(CaptureActivity.class, bare).setup().get();
        assertTrue(screen.getSupportFragmentManager().getFragments().get(0) instanceof NotSupportedFragment);

        passcode = authenticator(VerificationFactor.PASSCODE);
        String order = enrol("2580", new Bundle());
        Events events = new Events();
        passcode.verify(keys(order, "passkey"), new Bundle(), events);
        Activity done = openCapture();
        type(done, R.id.pin, "2580");
        // Waits until the successful capture has closed its screen, and only then calls cancel.
        waitUntil(done::isFinishing);
        passcode.cancel();
        // The cancel after completion leaves the verified names as they were.
        assertArrayEquals(new String[]{"passkey"}, events.names);
    }

    @Test
    public void aManagedScreenRemovedBeforeItShowsLeavesNoThreadWaiting() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).create().get();
        Bundle args = new Bundle();
        args.putBoolean("extra.managed", true);
        for (Fragment fragment : new Fragment[]{new PasscodeCaptureFragment(), new FingerprintRegistrationFragment()}) {
            fragment.setArguments(args);
            // Threads alive before the call are recorded, so the set below holds only threads that
            // setMenuVisibility started.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            // Called before the fragment is in any host, yet at least one new thread must already
            // be waiting.
            fragment.setMenuVisibility(true);
            Set<Thread> waiting = new HashSet<>(Thread.getAllStackTraces().keySet());
            waiting.removeAll(before);
            assertFalse(waiting.isEmpty());
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            // The fragment is removed right after being added, before anything is shown; every
            // thread it started must then end.
            host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
            waitUntil(() -> waiting.stream().noneMatch(Thread::isAlive));
        }
    }

    @Test
    public void resetClearsTheEnrolment() throws Exception {
        passcode = authenticator(VerificationFactor.PASSCODE);
        AuthenticatorInstance.NameValuePair[] enrolled = keys(enrol("2580", new Bundle()), "passkey");
        AuthenticatorUtils.resetAll(app);
        assertTrue(passcode.getExtras().isEmpty());
        Events events = new Events();
        passcode.verify(enrolled, new Bundle(), events);
        // The old key no longer verifies; the first error is 1001, reported without any capture
        // screen.
        assertEquals(Integer.valueOf(1001), events.errors.get(0));
    }
}

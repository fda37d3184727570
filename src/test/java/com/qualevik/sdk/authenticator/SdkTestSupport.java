package com.qualevik.sdk.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.qualevik.sdk.authenticator.AuthenticatorInstance.AuthEventListener;
import com.qualevik.sdk.authenticator.AuthenticatorInstance.NameValuePair;
import com.qualevik.sdk.authenticator.AuthenticatorInstance.VerificationFactor;
import com.qualevik.sdk.authenticator.capture.CaptureActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.Device;
import standin.keystore.AndroidKeyStoreProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.function.BooleanSupplier;

/** Starts the SDK as its caller does and drives the capture screens. */
public abstract class SdkTestSupport {

    protected Application app;

    /** Records what an authenticator reports to its caller. */
    protected static class Events implements AuthEventListener {
        public final List<String> messages = new ArrayList<>();
        public final List<Integer> errors = new ArrayList<>();
        public final List<Bundle> extras = new ArrayList<>();
        public String[] names;

        public void onMessage(AuthenticatorInstance source, String message) { messages.add(message); }
        public void onError(AuthenticatorInstance source, int reason, String message) { errors.add(reason); }
        public void onExtrasReceived(AuthenticatorInstance source, Bundle extras) { this.extras.add(extras); }
        public void onNamesReceived(AuthenticatorInstance source, String[] names) { this.names = names; }
    }

    @Before
    public void startSdk() {
        app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        setUpDevice();
        Object result = start(new Bundle());
        assertTrue(String.valueOf(result), Boolean.TRUE.equals(result));
        // the SDK's stores are process-wide: start each test without an earlier test's enrolments
        try {
            AuthenticatorUtils.resetAll(app);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Initialises the SDK with these arguments; returns true, or what it failed with. */
    protected Object start(Bundle args) {
        final AtomicReference<Object> result = new AtomicReference<>();
        SdkBootstrap.getInstance().initialise(app, args, new DefaultUiClassProvider(), new SdkBootstrap.InitCallback() {
            public void onSuccess() { result.set(true); }
            public void onFailure(Throwable t) { result.set(t); }
        });
        waitUntil(() -> result.get() != null);
        return result.get();
    }

    /** Runs before the SDK starts: the device features the test needs. */
    protected void setUpDevice() {
    }

    /** Runs the main looper (and lets worker threads run) until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        assertTrue("timed out", new Device().runUntil(condition, 5000));
    }

    protected AuthenticatorInstance authenticator(VerificationFactor factor) {
        AuthenticatorInstance instance = AuthenticatorUtils.getAuthenticator(factor);
        assertNotNull(factor + " not available", instance);
        return instance;
    }

    /** The capture screen the authenticator asked for. */
    protected Activity openCapture() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no capture screen started", intent);
        Activity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected static void type(Activity activity, int fieldId, String text) {
        EditText field = activity.findViewById(fieldId);
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Waits for the screen's snackbar to show the message; fails with what it shows instead. */
    protected static void assertShown(Activity activity, String message) {
        Supplier<String> shown = () -> {
            TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
            return text == null ? null : text.getText().toString();
        };
        new Device().runUntil(() -> message.equals(shown.get()), 5000);
        assertEquals(message, shown.get());
    }

    /** The pairs a verify request names: each key with the key store registration reported. */
    protected static NameValuePair[] keys(String keyStoreType, String... names) {
        NameValuePair[] pairs = new NameValuePair[names.length];
        for (int i = 0; i < names.length; i++) {
            pairs[i] = new NameValuePair(names[i], keyStoreType);
        }
        return pairs;
    }

    protected static Bundle ext(String... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
        return b;
    }
}

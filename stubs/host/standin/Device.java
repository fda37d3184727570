// Stand-in host: the phone around the app under Robolectric (key store, signing certificate, fingerprint sensor, activity stack).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.res.TypedArray;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.keystore.AndroidKeyStoreProvider;

/** Starts activities as the system does, runs them until a condition holds, and hands results back. */
public final class Device {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final List<Activity> callers = new ArrayList<>(); // who gets each activity's result
    private boolean clockRuns;

    /** The device's parts: its key store, the app's signing certificate and an enrolled fingerprint. */
    public static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{0x30, 0x01, 0x02})};
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT, Manifest.permission.USE_BIOMETRIC); // normal: granted at install
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        return app;
    }

    /** The phone's clock runs while the app runs (delayed steps, timers); tests of single parts keep it still. */
    public Device withRunningClock() {
        clockRuns = true;
        return this;
    }

    public <T extends Activity> T start(Class<T> activity, Intent intent) {
        push(Robolectric.buildActivity(activity, intent), -1, null);
        return activity.cast(top());
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The user leaves the app for the phone's settings and comes back to the screen on top. */
    public void leaveAndReturn() {
        stack.get(stack.size() - 1).pause().stop().restart().resume();
    }

    /** Runs the app for up to timeoutMs until the condition holds; true if it does. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            step();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            if (clockRuns) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Starts what the top activity started and closes what finished, handing its result back. */
    private void step() {
        Activity top = top();
        if (top == null) return;
        ShadowActivity shadow = shadowOf(top);
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        if (next != null && next.intent.getComponent() != null) {
            try {
                Class<? extends Activity> cls = Class.forName(next.intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1).pause();
                push(Robolectric.buildActivity(cls, next.intent), next.requestCode, next.requestCode >= 0 ? caller() : null);
                if (!translucent(top())) below.stop(); // what shows through stays started
            } catch (ClassNotFoundException e) {
                // not an activity of this app: another app would answer it
            }
        } else if (top.isFinishing()) {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            int requestCode = requestCodes.remove(requestCodes.size() - 1);
            Activity caller = callers.remove(callers.size() - 1);
            done.pause().stop().destroy();
            Activity parent = top();
            if (parent == null) return;
            ActivityController<? extends Activity> controller = stack.get(stack.size() - 1);
            if (!parent.isFinishing() && (boolean) ReflectionHelpers.getField(parent, "mStopped")) controller.restart();
            if (requestCode >= 0 && caller != null) {
                ReflectionHelpers.callInstanceMethod(Activity.class, caller, "onActivityResult",
                        ClassParameter.from(int.class, requestCode),
                        ClassParameter.from(int.class, shadow.getResultCode()),
                        ClassParameter.from(Intent.class, shadow.getResultIntent()));
            }
            if (parent.isFinishing()) step(); // it finished while covered: it closes too
            else controller.resume();
        }
    }

    private static boolean translucent(Activity activity) {
        TypedArray theme = activity.obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        boolean translucent = theme.getBoolean(0, false);
        theme.recycle();
        return translucent;
    }

    /** The activity that started one for result: Android marks it (mStartedActivity). */
    private Activity caller() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (ReflectionHelpers.getField(a, "mStartedActivity")) {
                ReflectionHelpers.setField(a, "mStartedActivity", false);
                return a;
            }
        }
        return null;
    }

    private void push(ActivityController<? extends Activity> controller, int requestCode, Activity caller) {
        stack.add(controller);
        requestCodes.add(requestCode);
        callers.add(caller);
        controller.setup();
    }

    /** The dialog on screen, if any. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && !d.isShowing() && d.getOwnerActivity() != null && d.getOwnerActivity().isFinishing()) {
            // the latest closed with its screen: the screen below may still show an earlier one
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        }
        return d != null && d.isShowing() ? d : null;
    }

    /** Taps the visible view that shows the text, in the dialog first, then on the screen. */
    public void clickOn(String text) {
        View v = dialog() != null ? find(dialog().getWindow().getDecorView(), text) : null;
        if (v == null) v = find(top().getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("No \"" + text + "\" on\n" + screen());
        // a row's text: the tap lands on the row that listens
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What a person sees: the texts of the top screen, then of the dialog over it. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        if (top() != null) {
            out.append(top().getClass().getSimpleName()).append(":\n");
            texts(top().getWindow().getDecorView(), out);
        }
        if (dialog() != null) {
            out.append("Dialog:\n");
            texts(dialog().getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  [").append(view.getClass().getSimpleName()).append("] ")
                    .append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}

/*
 * Feeds push messages straight into the app's Firebase messaging service and follows what Main
 * shows. push builds each message with a body and a type: an addaccount message is shown with only
 * OK, while a preplogin message asks Yes and leads to the pending login list. Another test hands
 * the service new tokens and checks that the auth service has the latest one after registration
 * and again after a login. The last test saves Main's state, passes it through a Parcel as the
 * system would after ending the process, and rebuilds Main to check that both pushed dialogs come
 * back.
 */
package com.telletro.biometric.r2fas.uap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.telletro.biometric.r2fas.uap.firebase.MyFirebaseMessagingService;
import com.telletro.biometric.r2fas.uap.fragment.YesNoDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.stream.Collectors;

public class FcmTest extends AppTest {

    @Test
    public void notificationAsksToApproveAndYesStartsTheLogin() {
        register(true);
        // The login is requested before the preplogin push, so Yes has a pending chan01 login to
        // list.
        service.requestLogin("12345678", "eBanking", "chan01", null);
        push("Account 87654321 was linked", "addaccount");
        waitUntil(() -> device.screen().contains("Account 87654321 was linked"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest broadcast must name this app's package, so the pushed message is delivered
        // within the app only.
        assertEquals(app.getPackageName(), sent.get(sent.size() - 1).getPackage()); // for this app alone
        assertFalse(device.screen().contains(app.getString(R.string.button_text_common_yes))); // news only: OK
        device.clickOn(app.getString(android.R.string.ok));

        push("Approve your login to eBanking?", "preplogin");
        waitUntil(() -> device.screen().contains("Approve your login to eBanking?"));
        device.clickOn(app.getString(R.string.button_text_common_yes));
        waitUntil(() -> device.top() instanceof SelectLoginAccountActivity && device.screen().contains("chan01"));
    }

    @Test
    public void newTokenIsSentWithRegistrationAndLogin() {
        // The token given before registration must be stored for the user; handing over a second
        // token before the login shows the login sends the current one.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        register(true);
        assertEquals("token-1", service.userOf("12345678").deviceToken);
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-2");
        login("chan01");
        assertEquals("token-2", service.userOf("12345678").deviceToken);
    }

    @Test
    public void dialogsShowTheirHeaderAndComeBackWhenTheSystemRestoresMain() {
        MainActivity main = startApp();
        // a header given is the dialog's title
        YesNoDialogFragment.newInstance("Approval", "Approve?", R.string.button_text_common_yes,
                R.string.button_text_common_no, null).show(main.getFragmentManager(), YesNoDialogFragment.TAG);
        waitUntil(() -> device.screen().contains("Approval") && device.screen().contains("Approve?"));
        // Closing this dialog with No leaves only the two pushed dialogs for the restore to bring
        // back.
        device.clickOn(app.getString(R.string.button_text_common_no));

        push("Account 87654321 was linked", "addaccount");
        push("Approve your login to eBanking?", "preplogin");
        waitUntil(() -> device.screen().contains("Approve your login to eBanking?"));
        // Main comes back in a new process with both dialogs
        Activity restored = restoredAfterProcessDeath(main);
        waitUntil(() -> shown(restored).containsAll(
                List.of("Account 87654321 was linked", "Approve your login to eBanking?")));
    }

    /** The system ends the app's process behind Main and later brings Main back from its saved state. */
    private static Activity restoredAfterProcessDeath(Activity screen) {
        Bundle saved = new Bundle();
        // performSaveInstanceState is called by reflection so Main and its fragments write their
        // state the way the framework does before the process ends.
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performSaveInstanceState",
                ClassParameter.from(Bundle.class, saved));
        Parcel parcel = Parcel.obtain();
        // Writing the bundle to a Parcel and reading it back with Main's class loader keeps only
        // what was truly saved; the position is reset to 0 first so the read starts at the
        // beginning.
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(screen.getClassLoader());
        parcel.recycle();
        // The new instance is built from the same class and intent, and set up with the restored
        // bundle as its saved state.
        return Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup(restored).get();
    }

    /** The messages of the dialogs the screen shows. */
    private static List<String> shown(Activity screen) {
        // Only dialogs owned by the given activity and still showing count, so those left by the
        // old Main are ignored.
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.getOwnerActivity() == screen && d.isShowing())
                .map(d -> String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText()))
                .collect(Collectors.toList());
    }

    /** The push service hands a notification message to the app. */
    private void push(String body, String type) {
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        // The body becomes the dialog text the tests look for; type is a separate entry,
        // addaccount or preplogin in these tests, that decides which dialog is shown.
        message.putString("gcm.n.body", body);
        message.putString("type", type);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
    }
}

/*
 * Runs the app's authentication history screen end to end through AppTest, registering account
 * 12345678 with a PIN first. One test logs in once, opens the history behind the PIN, then
 * finishes a second login on the service and reloads the list through its refresh listener with no
 * PIN. The other cancels the PIN screen and later makes the service fail the history request; each
 * path must end with a message shown and the refresh indicator stopped.
 */
package com.telletro.biometric.r2fas.uap;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualevik.sdk.authenticator.capture.CaptureActivity;
import com.telletro.biometric.r2fas.uap.authhistory.AuthHistoryActivity;

import org.junit.Test;

import standin.Device;

public class AuthHistoryTest extends AppTest {

    @Test
    public void historyShowsDoneLoginsAndPullToRefreshReloads() {
        register(true);
        login("chan01");
        device.clickOn(app.getString(R.string.label_auth_history));
        enterPin("abc123"); // the first load is guarded by the user's authentication
        waitUntil(() -> device.screen().contains("chan01"));
        assertTrue(device.screen(), device.top() instanceof AuthHistoryActivity);

        // The second login is finished on the service alone, so chan02 can only appear through the
        // reload below.
        service.finish(service.requestLogin("12345678", "eTrade", "chan02", null));
        // The fragment in fragment_container is cast to the refresh listener, so it must implement
        // it; calling onRefresh directly does what a pull on the list triggers.
        SwipeRefreshLayout.OnRefreshListener list = (SwipeRefreshLayout.OnRefreshListener)
                ((AppCompatActivity) device.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        list.onRefresh(); // the user pulls the list down: reloaded by token, without the PIN
        waitUntil(() -> device.screen().contains("chan02"));
    }

    @Test
    public void aCancelledPinOrAFailedRequestEndsTheLoadingWithAMessage() {
        register(true);
        device.clickOn(app.getString(R.string.label_auth_history));
        Activity capture = waitFor(CaptureActivity.class);
        waitUntil(() -> capture.findViewById(R.id.buttonCancel) != null);
        capture.findViewById(R.id.buttonCancel).performClick();
        // Both a dialog and a stopped indicator are required, so a cancelled PIN must not leave
        // the list loading.
        waitUntil(() -> device.top() instanceof AuthHistoryActivity && Device.dialog() != null && !loading());
        device.clickOn(app.getString(android.R.string.ok));
        device.clickOn(app.getString(R.string.label_back));
        waitFor(MainActivity.class);

        // Adding the operation name to failing makes the service fail that request; the wait below
        // expects the screen to then show Service unavailable.
        service.failing.add("getOperationRequest");
        device.clickOn(app.getString(R.string.label_auth_history));
        waitUntil(() -> device.top() instanceof AuthHistoryActivity && device.screen().contains("Service unavailable")
                && !loading());
    }

    private boolean loading() {
        // True while the swipe refresh indicator spins; both failure paths must leave it false.
        return ((SwipeRefreshLayout) device.top().findViewById(R.id.simpleSwipeRefreshLayout)).isRefreshing();
    }
}

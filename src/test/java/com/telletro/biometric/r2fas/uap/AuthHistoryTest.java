package com.telletro.biometric.r2fas.uap;

import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telletro.biometric.r2fas.uap.authhistory.AuthHistoryActivity;

import org.junit.Test;

public class AuthHistoryTest extends AppTest {

    @Test
    public void historyShowsDoneLoginsAndPullToRefreshReloads() {
        register(true);
        login("chan01");
        device.clickOn(app.getString(R.string.label_auth_history));
        enterPin("abc123"); // the first load is guarded by the user's authentication
        waitUntil(() -> device.screen().contains("chan01"));
        assertTrue(device.screen(), device.top() instanceof AuthHistoryActivity);

        service.finish(service.requestLogin("12345678", "eTrade", "chan02", null));
        SwipeRefreshLayout.OnRefreshListener list = (SwipeRefreshLayout.OnRefreshListener)
                ((AppCompatActivity) device.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        list.onRefresh(); // the user pulls the list down: reloaded by token, without the PIN
        waitUntil(() -> device.screen().contains("chan02"));
    }
}

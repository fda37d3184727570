package com.telletro.biometric.r2fas.uap;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import standin.AuthService;

public class PendingLoginTest extends AppTest {

    /** A finger slides the row from right to left. */
    private static void swipeLeft(View row) {
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 100}}) {
            MotionEvent event = MotionEvent.obtain(t, t, e[0], e[1], 10, 0);
            row.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void aPendingLoginOpensTheListOnResumeAndSwipingCancelsIt() {
        register(true);
        AuthService.Login login = service.requestLogin("12345678", "eBanking", "chan01", null);
        device.leaveAndReturn();
        SelectLoginAccountActivity list = waitFor(SelectLoginAccountActivity.class);
        waitUntil(() -> device.screen().contains("chan01"));
        swipeLeft(list.findViewById(R.id.swipe));
        waitUntil(() -> device.screen().contains(app.getString(R.string.selectLoginAccount__msg__cancel_lagin)));
        device.clickOn(app.getString(R.string.button_text_common_yes));
        waitUntil(() -> device.screen().contains(app.getString(R.string.selectLoginAccount__msg__login_canceled)));
        assertEquals(AuthService.CANCELLED, login.status);
        device.clickOn(app.getString(android.R.string.ok));
        waitFor(MainActivity.class); // nothing left pending: the list closes
    }
}

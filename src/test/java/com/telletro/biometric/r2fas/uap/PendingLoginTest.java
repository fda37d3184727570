/*
 * Checks that two pending logins, for channel users row-one and row-two, open
 * SelectLoginAccountActivity when the app comes back to the foreground. It then checks that
 * swiping one row left and confirming cancels only that login on the service. swipeLeft feeds a
 * row a short touch gesture, and rowOf finds the row whose loginName shows the given user.
 */
package com.telletro.biometric.r2fas.uap;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import standin.AuthService;

public class PendingLoginTest extends AppTest {

    /** A finger slides the row from right to left. */
    private static void swipeLeft(View row) {
        // One time stamp t serves as both down time and event time for all three events. The
        // gesture is x 300, then 200, then 100 with y fixed at 10: a 200-pixel drag to the left.
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 100}}) {
            MotionEvent event = MotionEvent.obtain(t, t, e[0], e[1], 10, 0);
            row.dispatchTouchEvent(event);
            // Each obtained event goes back to the pool once it has been dispatched.
            event.recycle();
        }
    }

    /** The swipe row of the list that shows the platform user. */
    private static View rowOf(SelectLoginAccountActivity list, String appUser) {
        RecyclerView rows = viewOf(list.getWindow().getDecorView(), RecyclerView.class);
        // Only the RecyclerView's attached children are searched, so the row must be on screen.
        // The test waits for both names before it calls this.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.loginName);
            // The gesture goes to the row's swipe child, not to the row itself. contentEquals
            // compares with the CharSequence without building a String.
            if (name != null && appUser.contentEquals(name.getText())) return rows.getChildAt(i).findViewById(R.id.swipe);
        }
        // No visible row with that name fails the test at once.
        throw new AssertionError("No row for " + appUser);
    }

    @Test
    public void pendingLoginsOpenTheListOnResumeAndSwipingARowCancelsThatLogin() {
        register(true);
        AuthService.Login first = service.requestLogin("12345678", "eBanking", "row-one", null);
        AuthService.Login second = service.requestLogin("12345678", "eBanking", "row-two", null);
        device.leaveAndReturn();
        SelectLoginAccountActivity list = waitFor(SelectLoginAccountActivity.class);
        waitUntil(() -> device.screen().contains("row-one") && device.screen().contains("row-two"));
        swipeLeft(rowOf(list, "row-one"));
        waitUntil(() -> device.screen().contains(app.getString(R.string.selectLoginAccount__msg__cancel_lagin)));
        device.clickOn(app.getString(R.string.button_text_common_yes));
        waitUntil(() -> device.screen().contains(app.getString(R.string.selectLoginAccount__msg__login_canceled)));
        assertEquals(AuthService.CANCELLED, first.status);
        // The cancel touched one row only, so the other login stays PENDING.
        assertEquals(AuthService.PENDING, second.status);
        device.clickOn(app.getString(android.R.string.ok));
        // After the notice is dismissed, the list drops row-one and keeps row-two.
        waitUntil(() -> !device.screen().contains("row-one") && device.screen().contains("row-two"));
    }
}

/*
 * Enrols and verifies the pattern authenticator by drawing on its grid. draw turns cell numbers
 * into touch events at cell centres, enrolment asks for the same pattern twice, and a wrong
 * pattern during verification is handled before the right one completes it.
 */
package com.qualevik.sdk.authenticator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.sdk.authenticator.AuthenticatorInstance.VerificationFactor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PatternAuthenticatorTest extends SdkTestSupport {

    /** Draws through the given cells (1-9, row by row) of the pattern grid. */
    private static void draw(Activity screen, int... cells) {
        View grid = ((ViewGroup) screen.findViewById(R.id.layout)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Cell n sits at column (n-1)%3 and row (n-1)/3, and 0.5 moves to the cell centre.
            // Cell 6 gives column 2 and row 1, so x is 2.5 thirds of the width and y is 1.5 thirds
            // of the height.
            float x = ((cells[i] - 1) % 3 + 0.5f) * grid.getWidth() / 3, y = ((cells[i] - 1) / 3 + 0.5f) * grid.getHeight() / 3;
            // The first cell starts the gesture with ACTION_DOWN and later cells extend it with
            // ACTION_MOVE, all stamped with the same time.
            grid.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
            if (i == cells.length - 1) grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    @Test
    public void enrolsAndVerifiesAPattern() throws Exception {
        AuthenticatorInstance pattern = authenticator(VerificationFactor.PATTERN);
        Events enrolled = new Events();
        pattern.register("patternkey", new Bundle(), enrolled);
        Activity screen = openCapture();
        draw(screen, 1, 2);
        // Two cells are refused, and the message names 4 as the shortest pattern allowed.
        assertShown(screen, String.format(screen.getString(R.string.pattern_enroll_less_than_min), "4"));
        draw(screen, 1, 2, 3, 6);
        assertShown(screen, screen.getString(R.string.pattern_reentry));
        draw(screen, 1, 2, 3, 6);
        waitUntil(() -> enrolled.messages.contains("patternkey"));
        String order = pattern.getExtras().getString("keyStoreType");

        Events verified = new Events();
        pattern.verify(keys(order, "patternkey"), new Bundle(), verified);
        screen = openCapture();
        draw(screen, 1, 5, 9, 8);
        // Waiting for one extras event lets the wrong pattern be handled before the right one is
        // drawn on the same screen.
        waitUntil(() -> verified.extras.size() == 1);
        draw(screen, 1, 2, 3, 6);
        waitUntil(() -> verified.names != null);
        assertArrayEquals(new String[]{"patternkey"}, verified.names);
    }
}

/*
 * Tracks at most one indeterminate, non-cancelable progress dialog in a static field shared by all
 * activities.
 */
package com.qualevik.sdk.authenticator.loader;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A modal progress indicator shown while a capture is being processed.
 */
public class BusyIndicator {

    private static ProgressDialog dialog;

    public static void show(Activity activity, String message) {
        // Dismisses any earlier dialog first, so a second show() never leaves an untracked dialog
        // on screen.
        hide(activity);
        dialog = ProgressDialog.show(activity, null, message, true, false);
    }

    public static void hide(Activity activity) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public static boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}

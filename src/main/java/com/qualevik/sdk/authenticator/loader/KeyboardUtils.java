/*
 * Static helpers that ask the input method manager to show or hide the soft keyboard for one
 * field, and do nothing when the activity or field is null.
 */
package com.qualevik.sdk.authenticator.loader;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Shows and hides the soft keyboard for a passcode field.
 */
public class KeyboardUtils {

    public static void show(Activity activity, EditText field) {
        if (activity == null || field == null) return;
        // Focus is requested first because the keyboard is shown for the focused view.
        field.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hide(Activity activity, EditText field) {
        if (activity == null || field == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding goes by the field's window token, so the keyboard closes for that window
        // whichever view has focus.
        imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
    }
}

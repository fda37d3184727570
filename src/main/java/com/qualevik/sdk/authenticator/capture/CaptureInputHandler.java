/*
 * Contract for PIN or passcode input: wraps entered text in a mutable CaptureValue and attaches
 * input behaviour to an EditText.
 */
package com.qualevik.sdk.authenticator.capture;

import android.widget.EditText;

/**
 * Interface for handling PIN/passcode input
 */
public interface CaptureInputHandler {

    CaptureValue createValue(String value);
    void bindInput(EditText input);

    class CaptureValue {
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}

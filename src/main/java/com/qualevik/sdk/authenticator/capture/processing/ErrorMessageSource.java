/*
 * Contract for turning an error id into display text, using the context for resources.
 */
package com.qualevik.sdk.authenticator.capture.processing;

import android.content.Context;

public interface ErrorMessageSource {
    String getMessage(Context context, int errorId);
}

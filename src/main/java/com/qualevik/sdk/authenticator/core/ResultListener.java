/*
 * Receives a finished operation's outcome as a single bundle.
 */
package com.qualevik.sdk.authenticator.core;

import android.os.Bundle;

public interface ResultListener {

    void onResult(Bundle result);
}

package com.qualevik.sdk.authenticator.loader;

import android.os.Bundle;

/**
 * Receives the events sent through {@link BroadcastSender}.
 */
public interface EventReceiver {
    void onEvent(String action, Bundle extras);
}

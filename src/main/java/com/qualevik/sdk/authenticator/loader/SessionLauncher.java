package com.qualevik.sdk.authenticator.loader;

import android.content.Context;
import android.os.Bundle;

/**
 * Started by SdkBootstrap on the main thread once initialisation begins. The built-in
 * authenticators need no session of their own, so there is nothing to start.
 */
public class SessionLauncher {

    public static SessionLauncher create(Context context, Bundle args) {
        return new SessionLauncher();
    }

    public void start(Runnable onStarted) {
    }
}

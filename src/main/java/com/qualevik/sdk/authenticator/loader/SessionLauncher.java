package com.qualevik.sdk.authenticator.loader;

import android.content.Context;
import android.os.Bundle;

/**
 * Started by SdkBootstrap on the main thread once initialisation begins. The built-in
 * authenticators need no session of their own, so starting one only reports back to the caller.
 */
public class SessionLauncher {

    private final Context context;
    private final Bundle args;

    private SessionLauncher(Context context, Bundle args) {
        this.context = context;
        this.args = args;
    }

    public static SessionLauncher create(Context context, Bundle args) {
        return new SessionLauncher(context, args);
    }

    /**
     * @param onStarted run once the session is started; may be null.
     */
    public void start(Runnable onStarted) {
        if (onStarted != null) {
            onStarted.run();
        }
    }
}

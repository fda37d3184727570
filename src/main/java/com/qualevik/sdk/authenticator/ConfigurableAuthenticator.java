package com.qualevik.sdk.authenticator;

import android.content.Context;
import android.os.Bundle;

public interface ConfigurableAuthenticator extends AuthenticatorInstance {

    interface ConfigCallback {
        /** The authenticator is configured; the loader goes on to the next one. */
        void onConfigured();
    }

    /**
     * Takes context, init args and a UI class provider; reports to the callback when done.
     */
    void configure(Context context, Bundle initArgs, UiClassProvider uiClassProvider, ConfigCallback configCallback);
}

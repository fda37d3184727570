package com.qualevik.sdk.authenticator;

import android.content.Context;
import android.os.Bundle;

public interface ConfigurableAuthenticator extends AuthenticatorInstance {

    interface ConfigCallback {
    }

    /**
     * Takes context, init args and a UI class provider; ConfigCallback declares no methods.
     */
    void configure(Context context, Bundle initArgs, UiClassProvider uiClassProvider, ConfigCallback configCallback);
}

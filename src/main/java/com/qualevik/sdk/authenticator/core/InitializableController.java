/*
 * Lets the factory hand a newly created controller its context and arguments.
 */
package com.qualevik.sdk.authenticator.core;

import android.content.Context;
import android.os.Bundle;

public interface InitializableController {

    void initialize(Context context, Bundle arguments);
}

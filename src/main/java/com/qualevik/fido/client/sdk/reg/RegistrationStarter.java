/*
 * Entry points for starting a registration for a username with extra settings, reporting through
 * either the standard or the extended callback.
 */
package com.qualevik.fido.client.sdk.reg;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.IUafRegistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationExCallback;

public interface RegistrationStarter {
    
    void register(String username, Bundle extras, IUafRegistrationCallback callback);

    void registerEx(String username, Bundle extras, IUafRegistrationExCallback callback);
}

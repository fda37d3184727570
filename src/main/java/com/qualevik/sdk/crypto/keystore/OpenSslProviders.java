/*
 * On API 24 and later, moves two named OpenSSL providers within the JCA provider list and reports
 * whether the first one was found. Below API 24 it does nothing and returns false.
 */
package com.qualevik.sdk.crypto.keystore;

import android.os.Build;

import java.security.Provider;
import java.security.Security;

public class OpenSslProviders {

    public static boolean prioritizeGmsProvider() {
        if (Build.VERSION.SDK_INT >= 24) {
            Provider gmsProvider = null;
            Provider androidProvider = null;

            if (Security.getProvider("GmsCore_OpenSSL") == null) {
                return false;
            }

            for (Provider provider : Security.getProviders()) {
                if (provider.getName().equalsIgnoreCase("GmsCore_OpenSSL")) {
                    gmsProvider = provider;
                } else if (provider.getName().equalsIgnoreCase("AndroidOpenSSL")) {
                    androidProvider = provider;
                }
            }

            // Security.addProvider appends at the end of the list. When both providers are
            // present, the first ends up next to last and AndroidOpenSSL ends up last. When
            // AndroidOpenSSL is absent, the first provider ends up last.
            if (gmsProvider != null) {
                Security.removeProvider("GmsCore_OpenSSL");
                Security.addProvider(gmsProvider);

                if (androidProvider != null) {
                    Security.removeProvider("AndroidOpenSSL");
                    Security.addProvider(androidProvider);
                }
                return true;
            }
        }
        return false;
    }

}

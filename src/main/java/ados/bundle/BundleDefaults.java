package ados.bundle;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Prepares an authenticator bundle: keys given without a value are dropped, so the authenticator
 * applies its own defaults for them.
 */
public class BundleDefaults {

    public static void apply(Bundle bundle) {
        for (String key : new ArrayList<>(bundle.keySet())) {
            if (bundle.get(key) == null) {
                bundle.remove(key);
            }
        }
    }
}

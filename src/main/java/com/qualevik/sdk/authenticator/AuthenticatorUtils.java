/*
 * Finds which verification factors have an enabled authenticator in AuthenticatorManager, handling
 * standard and ADoS authenticators separately, and resets them all. The two lookups return null
 * unless the manager returns an instance whose isEnabled is true. The two list builders walk every
 * VerificationFactor value, UNSUPPORTED included, in declaration order and keep each one whose
 * lookup is non-null. resetAll clears stored extension preferences first, then resets ADoS
 * authenticators, then standard ones.
 */
package com.qualevik.sdk.authenticator;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.qualevik.sdk.authenticator.loader.AuthenticatorManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AuthenticatorUtils {

    private static void addIfAvailable(List<AuthenticatorInstance.VerificationFactor> list, AuthenticatorInstance.VerificationFactor vf) {
        AuthenticatorInstance auth = getAuthenticator(vf);
        if (auth != null) {
            list.add(vf);
        }
    }

    private static void addIfAdosAvailable(List<AuthenticatorInstance.VerificationFactor> list, AuthenticatorInstance.VerificationFactor vf) {
        AuthCallback auth = getAdosAuthenticator(vf);
        if (auth != null) {
            list.add(vf);
        }
    }

    /**
     * A disabled authenticator is treated the same as a missing one, so callers see null in both
     * cases.
     */
    public static AuthCallback getAdosAuthenticator(AuthenticatorInstance.VerificationFactor verificationFactor) {
        AuthCallback callback = AuthenticatorManager.getInstance().getAdosAuthenticator(verificationFactor);
        if (callback != null && callback.isEnabled()) {
            return callback;
        } else {
            return null;
        }
    }

    public static AuthenticatorInstance getAuthenticator(AuthenticatorInstance.VerificationFactor verificationFactor) {
        AuthenticatorInstance authInstance = AuthenticatorManager.getInstance().getStandardAuthenticator(verificationFactor);
        if (authInstance != null && authInstance.isEnabled()) {
            return authInstance;
        } else {
            return null;
        }
    }

    public static List<AuthenticatorInstance.VerificationFactor> getAdosAvailableFactors() {
        List<AuthenticatorInstance.VerificationFactor> list = new ArrayList<>();

        // Result order follows the enum declaration, for example FACE before VOICE before
        // PASSCODE, not any priority.
        for (AuthenticatorInstance.VerificationFactor vf : AuthenticatorInstance.VerificationFactor.values()) {
            addIfAdosAvailable(list, vf);
        }
        return list;
    }

    public static List<AuthenticatorInstance.VerificationFactor> getAvailableFactors() {
        List<AuthenticatorInstance.VerificationFactor> list = new ArrayList<>();

        for (AuthenticatorInstance.VerificationFactor vf : AuthenticatorInstance.VerificationFactor.values()) {
            addIfAvailable(list, vf);
        }
        return list;
    }

    public static void resetAll(Context context) throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = preferences.edit();

        // Removals are staged in the editor and applied only at commit, so the loop never changes
        // the map it is walking.
        Map<String, ?> prefs = preferences.getAll();

        for (String key : prefs.keySet()) {
            // Only keys with this prefix are dropped; all other default preferences are left as
            // they are.
            if (key.startsWith("extensions.")) {
                e.remove(key);
            }
        }
        // commit writes synchronously, so the removals are stored before any authenticator is
        // reset; its boolean result is not checked.
        e.commit();

        List<AuthenticatorInstance.VerificationFactor> adosList = getAdosAvailableFactors();
        if (adosList.size() > 0) {
            for (AuthenticatorInstance.VerificationFactor verificationFactor : adosList) {
                try {
                    // Each reset runs in its own try, so a failing authenticator, or a null from
                    // this second lookup, is only logged and the remaining resets still run.
                    AuthCallback authCallback = AuthenticatorUtils.getAdosAuthenticator(verificationFactor);
                    authCallback.reset();
                } catch (Exception e1) {
                    Log.w("DAON", "Failed to reset " + verificationFactor + " ADoS authenticator. Message: " + e1.getMessage());
                }
            }
        }

        List<AuthenticatorInstance.VerificationFactor> list = getAvailableFactors();
        if (list.size() > 0) {
            for (AuthenticatorInstance.VerificationFactor vf : list) {
                try {
                    AuthenticatorInstance authenticatorInstance = AuthenticatorUtils.getAuthenticator(vf);
                    authenticatorInstance.reset();

                } catch (Exception e1) {
                    Log.w("DAON", "Failed to reset " + vf + " authenticator. Message: " + e1.getMessage());
                }
            }
        }
    }
}

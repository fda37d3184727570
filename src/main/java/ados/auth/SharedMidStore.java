/*
 * Keeps one MID string per AAID in the app's default shared preferences, under the AAID with
 * "_MID" appended, so AAID "A" is stored under key "A_MID".
 */
package ados.auth;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.qualevik.fido.client.sdk.core.internal.SdkContext;

import java.util.Map;

/**
 * Implementation of the MID interface that stores and retrieves MID information from the shared preferences.
 */
public class SharedMidStore implements MidStore {

    @Override
    public void putMid(String aaid, String mid) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SdkContext.getInstance().getContext());
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(aaid + "_MID", mid);

        // apply writes to disk in the background, but getMid sees the new value at once.
        editor.apply();
    }

    @Override
    public String getMid(String aaid) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SdkContext.getInstance().getContext());
        // Null when no MID was ever stored for this AAID.
        return prefs.getString(aaid + "_MID", null);
    }

    public static void clearMids() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SdkContext.getInstance().getContext());

        Map<String, ?> prefsMap = prefs.getAll();
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefsMap.keySet()) {
            // Matches every key ending in "_MID", whether putMid wrote it or not; one apply
            // commits all removals together.
            if (key.endsWith("_MID")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}

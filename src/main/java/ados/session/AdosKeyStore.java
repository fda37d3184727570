/*
 * Persists ADoS session key material as strings in the app's default shared preferences: the DEK
 * as URL-safe base64, the DEC chain, the DEK id and an index version. AdosSessionHandler compares
 * the stored chain with the session's and writes the chain, DEK and DEK id.
 */
package ados.session;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.qualevik.fido.client.sdk.core.internal.SdkContext;

public class AdosKeyStore {

    /**
     * Plain key names in the shared default preferences, so other code using these names there
     * reads or overwrites the same values.
     */
    private static String DEK_KEY = "dek";
    private static String DEC_CHAIN_KEY = "decChain";
    private static String DEK_ID_KEY = "dekId";
    private static String IDX_VERSION_KEY = "idxVersion";


    public static void clearAll() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                SdkContext.getInstance().getContext());
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(DEK_KEY);
        editor.remove(DEC_CHAIN_KEY);
        editor.remove(DEK_ID_KEY);
        editor.remove(IDX_VERSION_KEY);

        editor.apply();
    }


    private static void putValue(String key, String value) {
        // A null key skips the write silently; a null value, such as a DEK id missing from the
        // session, removes the stored entry, as SharedPreferences.Editor.putString does for null.
        if (key == null) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                SdkContext.getInstance().getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private static void putBytes(String key, byte[] value) {
        // NO_WRAP keeps the string on one line; getBytes decodes with the same URL_SAFE alphabet.
        String encoded = Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_WRAP);
        putValue(key, encoded);
    }

    public static void saveDek(byte[] dek) {
        putBytes(DEK_KEY, dek);
    }

    public static void saveDekId(String dekId) {
        putValue(DEK_ID_KEY, dekId);
    }

    public static void saveIdxVersion(String version) {
        putValue(IDX_VERSION_KEY, version);
    }

    public static void saveDecChain(String decChain) {
        putValue(DEC_CHAIN_KEY, decChain);
    }


    private static String getValue(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                SdkContext.getInstance().getContext());
        return prefs.getString(key, null);
    }

    private static byte[] getBytes(String key) {
        String value = getValue(key);
        // An absent key gives null rather than an empty array.
        if (value == null) {
            return null;
        }

        return Base64.decode(value, Base64.URL_SAFE);

    }

    public static byte[] getDek() {
        return getBytes(DEK_KEY);
    }

    public static String getDecChain() {
        return getValue(DEC_CHAIN_KEY);
    }

    public static String getDekId() {
        return getValue(DEK_ID_KEY);
    }

    public static String getIdxVersion() {
        return getValue(IDX_VERSION_KEY);
    }


}

package ados.settings;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK configuration given to initialise, and the key information authenticators return at
 * registration.
 */
public class SettingsStore {

    private static final SettingsStore instance = new SettingsStore();

    private Bundle config = new Bundle();
    private final Map<String, Bundle> keyData = new HashMap<>();

    public static SettingsStore getInstance() {
        return instance;
    }

    public void setConfig(Bundle config) {
        this.config = (config != null) ? new Bundle(config) : new Bundle();
    }

    public String getValue(String key, String defaultValue) {
        return config.getString(key, defaultValue);
    }

    /**
     * The settings an authenticator gets: the whole configuration, so "com.qualevik.sdk.*" keys
     * reach the authenticator SDK as they were given.
     */
    public Bundle getAuthenticatorSettings(String aaid) {
        return new Bundle(config);
    }

    /**
     * The operation's extras for an authenticator; none gives an empty bundle.
     */
    public Bundle getSettingsFor(String aaid, Bundle extras) {
        return (extras != null) ? new Bundle(extras) : new Bundle();
    }

    /**
     * The settings an authenticator is re-initialised with after the given events.
     */
    public Bundle getEventExtras(String events, String aaid) {
        return getAuthenticatorSettings(aaid);
    }

    public void saveKeyInfo(String aaid, String encodedKeyId, Bundle extras) {
        keyData.put(aaid, (extras != null) ? new Bundle(extras) : new Bundle());
    }

    /**
     * The session's values: those the configuration holds.
     */
    public static SessionManager getSessionManager() {
        return (key, defaultValue) -> getInstance().getValue(key, defaultValue);
    }

    public Bundle getKeyData(String aaid) {
        return keyData.get(aaid);
    }
}

package ados.settings;

/**
 * The values of the current session.
 */
public interface SessionManager {
    String getString(String key, String defaultValue);
}

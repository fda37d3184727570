/*
 * An unchecked exception that carries a message and the cause it wraps.
 */
package ados.settings;

public class SessionException extends RuntimeException {
    public SessionException(String message, Throwable cause) {
        super(message, cause);
    }
}

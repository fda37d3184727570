package ados.auth;

/**
 * A running UAF operation on a set of authenticators.
 */
public interface OperationHandler {

    /**
     * Completion of onOperationResult; a null error means success.
     */
    interface ResultCallback {
        void onComplete(com.qualevik.fido.client.sdk.core.Error error);
    }

    void cancelAuthenticationUI();

    void onOperationResult(int result, String message, ResultCallback callback);
}

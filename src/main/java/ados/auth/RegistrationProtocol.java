/*
 * Declares a registration handler that reports success with a request id and entries, reports
 * other outcomes through onResult, and may ask for a paged UI.
 */
package ados.auth;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.ui.RegistrationPagedUIAuthenticator;

public interface RegistrationProtocol extends OperationHandler {

    interface Callback {
        void onResult(Error error);

        /**
         * Implementations that only handle onResult still receive failures through this default.
         */
        default void onFailure(Error error) {
            onResult(error);
        }

        void onSuccess(String requestId, ItemList entries);

        void showAuthenticator(String requestId, RegistrationPagedUIAuthenticator authenticator);
    }

    void startRegistration(AuthenticatorSet set, RegistrationState state, Callback callback);
}

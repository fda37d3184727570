/*
 * Declares how an authentication handler is started and how it reports back. startAuthentication
 * takes a set of authenticators, the request data and a callback. Results arrive only through that
 * callback: completion with records, failure with an error, a failed attempt, authenticator
 * extras, or a paged UI to show.
 */
package ados.auth;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.ui.AuthenticationPagedUIAuthenticator;

public interface AuthenticationProtocol extends OperationHandler {

    interface AuthenticationCallback {
        void onAuthenticationFailed(Error error);

        void onAuthenticationComplete(String operationId, ItemList records);

        void onAttemptFailed();

        void onAuthenticatorExtras(Authenticator authenticator, Bundle extras);

        void showPagedAuthenticator(String operationId, AuthenticationPagedUIAuthenticator authenticator);
    }

    void startAuthentication(AuthenticatorSet set, AuthenticationRequestData data, AuthenticationCallback callback);
}

package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.Transaction;

/**
 * Which of the request's transactions is shown to the user.
 */
public class TransactionProviders {

    public interface Provider {
        Transaction getTransaction(AuthenticationRequest request);
    }

    /**
     * The first transaction of the request, or null when it carries none.
     */
    public static class DefaultProvider implements Provider {
        @Override
        public Transaction getTransaction(AuthenticationRequest request) {
            return (request.transaction != null && request.transaction.length > 0) ? request.transaction[0] : null;
        }
    }
}

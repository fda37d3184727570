package com.qualevik.fido.client.sdk.core;

import com.qualevik.fido.client.sdk.model.Transaction;

/**
 * Answer to displayTransaction; a null transaction means the user did not confirm it.
 */
public interface IDisplayTransactionCallback {
    void onDisplayTransactionComplete(Transaction transaction);

    void onDisplayTransactionFailed(String message);
}

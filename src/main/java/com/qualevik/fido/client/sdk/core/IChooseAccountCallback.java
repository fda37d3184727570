package com.qualevik.fido.client.sdk.core;

import com.qualevik.fido.client.sdk.model.AccountInfo;

/**
 * Answer to chooseAccount; a null account means the user cancelled.
 */
public interface IChooseAccountCallback {
    void onChooseAccountComplete(AccountInfo accountInfo);

    void onChooseAccountFailed(String message);
}

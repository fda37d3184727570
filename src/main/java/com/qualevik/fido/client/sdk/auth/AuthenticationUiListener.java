/*
 * Merges the external UAF callback, authentication listener and user-lock-warning listener into
 * one UI listener, and adds one method to cancel the UI.
 */
package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.core.IAuthenticationListener;
import com.qualevik.fido.client.sdk.core.IExternalUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.core.IUserLockWarningListener;

public interface AuthenticationUiListener extends IExternalUafAuthenticationCallback, IAuthenticationListener, IUserLockWarningListener {

    void cancelUi();
}

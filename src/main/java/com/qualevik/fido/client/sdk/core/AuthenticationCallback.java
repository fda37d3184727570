/*
 * One callback type joining authentication outcomes, attempt failures and lock warnings.
 */
package com.qualevik.fido.client.sdk.core;

public interface AuthenticationCallback
        extends IUafAuthenticationExCallback, IAuthenticationListener, IUserLockWarningListener {
}

/*
 * Exposes one object that implements eight authentication callback interfaces, backed by whichever
 * of them the caller's callback actually supports. Each constructor fills a different set of
 * delegate fields depending on its argument's type. Every interface method forwards to its
 * delegate only when that delegate is set. Otherwise the call is dropped without effect, and any
 * callback object passed along with it is never invoked from here.
 */
package ados.auth;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.AuthenticationCallback;
import com.qualevik.fido.client.sdk.core.BackupAuthenticatorInfo;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IAuthenticationListener;
import com.qualevik.fido.client.sdk.core.IChooseAccount;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticator;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IChooseBackupAuthenticator;
import com.qualevik.fido.client.sdk.core.IDisplayTransaction;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.IExternalUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticate;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationExCallback;
import com.qualevik.fido.client.sdk.core.IUserLockWarningListener;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;

public class AuthenticationCallbackAdapter
        implements IChooseAuthenticator, IExternalUafAuthenticationCallback,
        IChooseAccount, IDisplayTransaction, IServerDataAuthenticate,
        IChooseBackupAuthenticator, IAuthenticationListener, IUserLockWarningListener
{
    /**
     * All delegates stay null unless a constructor assigns them. A null delegate turns its methods
     * into no-ops.
     */
    private IChooseAccount accountChooser;
    private IChooseAuthenticator authenticatorChooser;
    private IServerDataAuthenticate serverDataHandler;
    private IExternalUafAuthenticationCallback externalCallback;
    private IDisplayTransaction transactionDisplay;
    private IChooseBackupAuthenticator backupChooser;
    private IAuthenticationListener authListener;
    private IUserLockWarningListener lockWarningListener;


    /**
     * Because these assignments compile, IUafAuthenticationCallback must extend the four
     * interfaces it is stored as. Server data, backup choice, attempt-failure and lock-warning
     * calls are dropped for this kind of caller.
     */
    public AuthenticationCallbackAdapter(IUafAuthenticationCallback cb) {
        accountChooser = cb;
        authenticatorChooser = cb;
        externalCallback = cb;
        transactionDisplay = cb;
    }


    /**
     * Covers the same four roles as the previous constructor, plus server data and backup
     * authenticator choice. Attempt-failure and lock-warning calls are still dropped.
     */
    public AuthenticationCallbackAdapter(IUafAuthenticationExCallback cb) {
        accountChooser = cb;
        authenticatorChooser = cb;
        externalCallback = cb;
        transactionDisplay = cb;
        serverDataHandler = cb;
        backupChooser = cb;
    }


    /**
     * The only constructor that sets all eight delegates, so no call is dropped for an
     * AuthenticationCallback.
     */
    public AuthenticationCallbackAdapter(AuthenticationCallback cb) {
        accountChooser = cb;
        authenticatorChooser = cb;
        externalCallback = cb;
        transactionDisplay = cb;
        serverDataHandler = cb;
        backupChooser = cb;
        authListener = cb;
        lockWarningListener = cb;
    }


    /**
     * When no account chooser is set, the given IChooseAccountCallback is never called, so a flow
     * waiting on it gets no answer from this adapter.
     */
    @Override
    public void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback callback) {
        if (accountChooser != null) {
            accountChooser.chooseAccount(accounts, callback);
        }
    }


    @Override
    public void chooseAuthenticator(Authenticator[][] authenticators, IChooseAuthenticatorCallback callback) {
        if (authenticatorChooser != null) {
            authenticatorChooser.chooseAuthenticator(authenticators, callback);
        }
    }


    @Override
    public void displayTransaction(Transaction transactionData, IDisplayTransactionCallback callback) {
        if (transactionDisplay != null) {
            transactionDisplay.displayTransaction(transactionData, callback);
        }
    }


    @Override
    public void onAuthenticationAttemptFailed(Authenticator authenticatorData, Bundle bundle) {
        if (authListener != null) {
            authListener.onAuthenticationAttemptFailed(authenticatorData, bundle);
        }
    }


    @Override
    public void onChooseBackupAuthenticator(BackupAuthenticatorInfo backupAuthenticatorInfo) {
        if (backupChooser != null) {
            backupChooser.onChooseBackupAuthenticator(backupAuthenticatorInfo);
        }
    }


    /**
     * Forwarded through the authenticator chooser, because this method belongs to
     * IChooseAuthenticator rather than to a separate delegate.
     */
    @Override
    public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedUIAuthenticators) {
        if (authenticatorChooser != null) {
            authenticatorChooser.onPagedUIAuthenticatorsReady(pagedUIAuthenticators);
        }
    }


    /**
     * With an adapter built from an IUafAuthenticationCallback, serverDataHandler is null, so this
     * call returns at once and the given callback is never invoked.
     */
    @Override
    public void onServerData(String serverData, IServerDataAuthenticateCallback callback) {
        if (serverDataHandler != null) {
            serverDataHandler.onServerData(serverData, callback);
        }
    }


    /**
     * Completion and failure both go to the same external callback, which every constructor sets
     * when given a non-null argument.
     */
    @Override
    public void onUafAuthenticationComplete(String message) {
        if (externalCallback != null) {
            externalCallback.onUafAuthenticationComplete(message);
        }
    }


    @Override
    public void onUafAuthenticationFailed(Error error) {
        if (externalCallback != null) {
            externalCallback.onUafAuthenticationFailed(error);
        }
    }


    /**
     * Only reaches a listener when the adapter was built from an AuthenticationCallback.
     */
    @Override
    public void onUserLockWarning() {
        if (lockWarningListener != null) {
            lockWarningListener.onUserLockWarning();
        }
    }
}

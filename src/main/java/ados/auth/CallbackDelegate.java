/*
 * Routes UAF registration, authenticator-choice and server-data callbacks to the client object
 * given at construction, which is kept in up to three role-typed fields. Each method forwards only
 * when its delegate is non-null and otherwise drops the call without a reply, so the constructor
 * used decides whether server-data requests ever reach the client.
 */
package ados.auth;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticator;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IExternalUafRegistrationCallback;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticate;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationExCallback;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;

/**
 * Delegates the registration, authenticator choice and server data callbacks to the client's callback object.
 */
public class CallbackDelegate implements IExternalUafRegistrationCallback, IChooseAuthenticator, IServerDataAuthenticate {

    /**
     * All three fields are set once in a constructor and never changed afterwards.
     */
    private IChooseAuthenticator chooseDelegate;
    private IExternalUafRegistrationCallback registrationDelegate;
    private IServerDataAuthenticate serverDataDelegate;

    /**
     * Constructor. Use this if the callbacks are from a IUafRegistrationCallback object.
     *
     * @param callback The client callback.
     */
    public CallbackDelegate(IUafRegistrationCallback callback) {
        this.chooseDelegate = callback;
        this.registrationDelegate = callback;
        // A plain registration callback gets no server-data role, so onServerData below ignores
        // every request and never calls its callback.
        this.serverDataDelegate = null;
    }


    /**
     * Constructor. Use this if the callbacks are from an IUafRegistrationExCallback object.
     * @param callback The client callback.
     */
    public CallbackDelegate(IUafRegistrationExCallback callback) {
        this.chooseDelegate = callback;
        this.registrationDelegate = callback;
        // The extended callback fills all three roles with the same object.
        this.serverDataDelegate = callback;


    }

    @Override
    public void chooseAuthenticator(Authenticator[][] matchedAuthenticators, IChooseAuthenticatorCallback callback) {
        // Null only if the constructor was given a null callback; choice requests are then dropped
        // and the passed callback is never answered.
        if (this.chooseDelegate != null) {
            this.chooseDelegate.chooseAuthenticator(matchedAuthenticators, callback);
        }

    }

    @Override
    public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedUIAuthenticators) {
        if (this.chooseDelegate != null) {
            this.chooseDelegate.onPagedUIAuthenticatorsReady(pagedUIAuthenticators);
        }
    }


    @Override
    public void onServerData(String context, IServerDataAuthenticateCallback callback) {
        // Non-null only after the IUafRegistrationExCallback constructor.
        if (serverDataDelegate != null) {
            serverDataDelegate.onServerData(context, callback);
        }
    }

    @Override
    public void onUafRegistrationComplete(String context) {
        // Completion and failure both reach the client only through the same registration
        // delegate.
        if (this.registrationDelegate != null) {
            this.registrationDelegate.onUafRegistrationComplete(context);
        }
    }

    @Override
    public void onUafRegistrationFailed(Error error) {
        if (this.registrationDelegate != null) {
            this.registrationDelegate.onUafRegistrationFailed(error);
        }
    }


}

package ados.auth;

import ados.logging.Logger;

import com.qualevik.fido.client.sdk.exception.UafProcessingException;

/**
 * Abstract base class of an operation handler that wraps a UAF operation with the set of
 * authenticators selected in the SDK.
 */
public abstract class AbstractUafOperation implements OperationHandler {

    private AuthenticatorSet authenticatorSet;

    /**
     * Get the authenticator set.
     * @return The authenticator set.
     */
    protected AuthenticatorSet getAuthenticatorSet() {
        return authenticatorSet;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelAuthenticationUI() {

    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onOperationResult(int result, String message, ResultCallback callback) {

    }


    /**
     * Find the authenticator entry for the given AAID in the manager of the given authenticator set.
     *
     * @param authenticatorSet The authenticator set whose manager holds the authenticators.
     * @param aaid             The AAID for the authenticator to find.
     * @return The authenticator entry.
     * @throws UafProcessingException If the authenticator is not found.
     */
    protected AuthenticatorEntry findEntry(AuthenticatorSet authenticatorSet, String aaid) throws UafProcessingException {

        AuthenticatorEntry resultEntry = null;
        AuthenticatorEntry[] entries =  authenticatorSet.getManager().getEntries();
        for (AuthenticatorEntry entry : entries) {
            if (aaid.equals(entry.getAuthenticator().getAuthenticator().getAaid())) {
                resultEntry = entry;
                break;
            }
        }

        if (resultEntry == null) {
            String message = "AAID: " + aaid + " is not managed by authenticator manager with ID: " + this.authenticatorSet.getManager().getClientId();
            Logger.error(message);
            throw new RuntimeException(message);
        }

        return resultEntry;
    }

    /**
     * Set the authenticator set for the operation.
     * @param authenticatorSet The authenticator set.
     */
    protected void setAuthenticatorSet(AuthenticatorSet authenticatorSet) throws UafProcessingException {
        this.authenticatorSet = authenticatorSet;

    }

    /**
     * Get the AAIDs associated with the authenticator set.
     * @return The AAIDs in the set.
     */
    protected String[] getAaids() {
        return authenticatorSet.getAaids();
    }

    /**
     * Get the authenticator manager associated with the authenticator set for the operation.
     * @return The authenticator manager.
     */
    protected AuthenticatorSource getManager() {
        return authenticatorSet.getManager();
    }
}

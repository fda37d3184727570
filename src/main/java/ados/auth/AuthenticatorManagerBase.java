package ados.auth;

import com.qualevik.fido.client.sdk.auth.AuthenticatorManagerAware;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract base class for implementations of an AuthenticatorSource.  It keeps
 * track of the authenticator entries and delegates the processing operations to
 * appropriate protocol handlers.
 *
 * @param <T> The holder type for authenticators the manager handles.  This type
 *            must extend AuthenticatorHolder.
 */
public abstract class AuthenticatorManagerBase<T extends AuthenticatorHolder>
        implements AuthenticatorSource {

    private Map<String, AuthenticatorEntry<T>> entriesByAaid;
    private OperationHandler currentOperation;

    /**
     * Constructor.
     */
    public AuthenticatorManagerBase() {
        this.entriesByAaid = new HashMap<>();
    }

    /**
     * Create a registration protocol handler instance
     *
     * @return The new registration protocol handler instance
     */
    protected abstract RegistrationProtocol createRegistrationOperation();

    /**
     * Create an authentication protocol handler instance
     *
     * @return The new authentication protocol handler instance
     */
    protected abstract AuthenticationProtocol createAuthenticationOperation();

    /**
     * Create a deregistration protocol handler instance
     *
     * @return The new deregistration protocol handler instance
     */
    protected abstract DeregistrationProtocol createDeregistrationOperation();


    /**
     * Sources that name themselves by getName() are registered under that name.
     */
    @Override
    public String getClientId() {
        return getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AuthenticatorEntry<T> getEntry(String aaid) {
        return entriesByAaid.get(aaid);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelAuthenticationUI() {
        if (currentOperation != null) {
            currentOperation.cancelAuthenticationUI();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startDeregistration(DeregistrationData deregistrationData,
                                    final DeregistrationProtocol.DeregistrationCallback callback) {
        DeregistrationProtocol operation = createDeregistrationOperation();
        currentOperation = operation;
        ((AuthenticatorManagerAware) operation).setAuthenticatorManager(this);
        operation.startDeregistration(deregistrationData, callback);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AuthenticatorEntry<T>[] getEntries() {
        return entriesByAaid.values().toArray(
                new AuthenticatorEntry[entriesByAaid.size()]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startAuthentication(AuthenticatorSet set, AuthenticationRequestData data,
                                    AuthenticationProtocol.AuthenticationCallback callback) {
        AuthenticationProtocol operation = createAuthenticationOperation();
        currentOperation = operation;
        operation.startAuthentication(set, data, callback);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startRegistration(AuthenticatorSet set, RegistrationState state,
                                  RegistrationProtocol.Callback callback) {
        RegistrationProtocol operation = createRegistrationOperation();
        currentOperation = operation;
        operation.startRegistration(set, state, callback);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void addEntry(AuthenticatorEntry entry) {
        entriesByAaid.put(entry.getAuthenticator().getAuthenticator().getAaid(), entry);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onOperationResult(int result, String message, OperationHandler.ResultCallback callback) {
        if (currentOperation != null) {
            currentOperation.onOperationResult(result, message, callback);
        } else {
            callback.onComplete(null);
        }
    }
}

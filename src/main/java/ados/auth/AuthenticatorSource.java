package ados.auth;

/**
 * A source of authenticators (the SDK's embedded ones, external clients, ASMs): it holds their
 * entries and runs the UAF operations on them.
 */
public interface AuthenticatorSource {

    /**
     * Kinds of source; sets are processed in ascending priority.
     */
    enum SourceType {
        Embedded, ADoS, AsmWithIntentInterface, ClientWithIntentInterface;

        public int getPriority() {
            return ordinal();
        }
    }

    AuthenticatorEntry getEntry(String aaid);

    AuthenticatorEntry[] getEntries();

    void addEntry(AuthenticatorEntry entry);

    void cancelAuthenticationUI();

    void startRegistration(AuthenticatorSet set, RegistrationState state, RegistrationProtocol.Callback callback);

    void startAuthentication(AuthenticatorSet set, AuthenticationRequestData data,
                             AuthenticationProtocol.AuthenticationCallback callback);

    void startDeregistration(DeregistrationData data, DeregistrationProtocol.DeregistrationCallback callback);

    void onOperationResult(int result, String message, OperationHandler.ResultCallback callback);

    SourceType getType();

    String getClientId();

    /** The same identity under the names the sources and their operations use. */
    default String getName() {
        return getClientId();
    }

    default String getIdentifier() {
        return getClientId();
    }
}

package ados.auth;

import com.qualevik.fido.client.sdk.model.RegistrationRequest;
import com.qualevik.fido.client.sdk.reg.RegistrationEntry;

/**
 * Class extending OperationState to hold data related to UAF and ADoS registration processing.
 */
public class RegistrationState extends OperationState<RegistrationEntry, RegistrationRequest> {

    /**
     * Delegate containing references to the client callback objects.
     */
    public CallbackDelegate callbackDelegate;

    public RegistrationState() {

    }

    /**
     * Copy constructor.
     *
     * @param state The RegistrationState to copy.
     */
    public RegistrationState(RegistrationState state) {
        super(state);
        this.callbackDelegate = state.callbackDelegate;
    }

}

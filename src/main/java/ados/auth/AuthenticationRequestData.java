package ados.auth;

import com.qualevik.fido.client.sdk.auth.AuthenticatorKeySelector;
import com.qualevik.fido.client.sdk.auth.DefaultKeySelector;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the data required for the authentication request flow.
 */

public class AuthenticationRequestData
        extends OperationState<com.qualevik.fido.client.sdk.auth.AuthenticatorRecord, AuthenticationRequest> {

    public List<String> preferredAaids = new ArrayList<String>();
    public List<String> deniedAaids = new ArrayList<String>();
    public AuthenticationCallbackAdapter authCallback;
    public String serverData2;
    public int retryCount;
    public AuthenticatorKeySelector keySelector;

    /**
     * Failed user verification attempts in this operation.
     */
    public FailureCounter failureCounter = new FailureCounter();

    /**
     * The user whose key signed the last assertion.
     */
    public String userName;

    public static class FailureCounter {
        private int count;

        public void increment() {
            count++;
        }

        public int getCount() {
            return count;
        }
    }


    /**
     * Default constructor.
     */
    public AuthenticationRequestData() {
    }


    /**
     * Copy constructor.
     * @param data the data to copy.
     */
    public AuthenticationRequestData(AuthenticationRequestData data) {
        // Beyond the base state, only the callback and the AAID lists are copied. serverData2,
        // retryCount and keySelector keep their field defaults.
        super(data);
        authCallback = data.authCallback;
        preferredAaids.addAll(data.preferredAaids);
        deniedAaids.addAll(data.deniedAaids);
    }


    /**
     * Copy entries from the authentication request data object into this object.
     *
     * @param source - the authentication request data to copy.
     */
    public void mergeFrom(AuthenticationRequestData source) {
        // Appends rather than replaces, so repeated merges keep duplicate AAIDs. The callback is
        // not taken.
        super.copyFrom(source);
        preferredAaids.addAll(source.preferredAaids);
        deniedAaids.addAll(source.deniedAaids);
    }


    /**
     * New lists are installed instead of clearing the old ones, so a list a caller still holds is
     * left unchanged. authCallback is kept.
     */
    public void reset() {
        preferredAaids = new ArrayList<String>();
        deniedAaids = new ArrayList<String>();
        serverData2 = null;
        retryCount = 0;
        keySelector = new DefaultKeySelector();
        hasNext = false;
        sets = null;
        setIndex = 0;
        entries = null;
        authenticatorOptions = null;
    }
}

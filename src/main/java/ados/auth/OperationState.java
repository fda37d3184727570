package ados.auth;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.auth.AuthenticationSession;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Abstract base class containing common data needed to track the processing of an operation
 *
 * @param <T> Type for each item in the entries
 * @param <U> The UAF protocol message type of the items being processed.
 */
public abstract class OperationState<T extends RegistryEntryHolder, U extends UafProtocolMessageBase> {

    /**
     * The items to be processed.
     */
    public U[] items;

    /**
     * The current index of the operation
     */
    public int index;

    /**
     * The index of the current AuthenticatorSet
     */
    public int setIndex;

    /**
     * The request ID.
     */
    public String requestId;


    /**
     * The server data.
     */
    public String serverData;


    public boolean completed;

    /**
     * List of AuthenticatorSets to be processed.
     */
    public List<AuthenticatorSet> sets;

    /**
     * List of entries.
     */
    public List<ItemList<T>> entries;

    /**
     * The authenticator Options.
     */
    public AuthenticationSession authenticatorOptions;

    public Bundle extras;

    /**
     * The final challenge (base64url of the FinalChallengeParams JSON) and the application ID
     * of the request in process.
     */
    public String finalChallenge;
    public String appId;

    /**
     * Set once an external client's final challenge has replaced the SDK's own.
     */
    public boolean challengeFixed;

    /**
     * The application whose registrations a store lookup considers; null for all.
     */
    public String filterOptions;

    public int count;
    public boolean hasNext;

    /**
     * Default constructor.
     */
    public OperationState() {

    }

    /**
     * Cleanup for the objects on finishing.
     */
    public void finish() {
        if (sets != null) {
            for (AuthenticatorSet set : sets) {
                set.clearEntries();
            }
        }
    }

    /**
     * Copy constructor.
     *
     * @param source The holder instance to copy into this instance.
     */
    public OperationState(OperationState<T, U> source) {
        this.items = source.items;
        this.index = source.index;
        this.requestId = source.requestId;
        this.serverData = source.serverData;
        this.authenticatorOptions = source.authenticatorOptions;
        this.extras = source.extras;
    }


    /**
     * Add the sets and entries of another instance of this class to this instance.
     *
     * @param source The operation state from which to copy.
     */
    protected void copyFrom(OperationState<T, U> source) {
        this.sets.addAll(source.sets);
        this.setIndex = this.sets.size();
        this.entries.addAll(source.entries);
    }

    /**
     * Get the current authenticator set
     *
     * @return The current set
     */
    public AuthenticatorSet currentSet() {
        return sets.get(setIndex);
    }

    /**
     * Get the AAIDs for all authenticator sets in this operation state
     *
     * @return The entire list of AAIDs for all authenticator sets
     */
    public String[] aaids() {
        if (sets == null) {
            return null;
        }
        List<String> allAaids = new ArrayList<>();
        for (AuthenticatorSet set : sets) {
            allAaids.addAll(Arrays.asList(set.getAaids()));
        }
        return allAaids.toArray(new String[0]);
    }

    /**
     * The current item being processed.
     *
     * @return The current item
     */
    public U currentItem() {
        return items[index];
    }

    public U getRequest() {
        return currentItem();
    }

}

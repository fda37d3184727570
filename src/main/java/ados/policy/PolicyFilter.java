/*
 * Builds a new policy from the server's policy without changing the original. An accepted
 * combination is kept only if each of its criteria is matched by at least one AAID of the set. The
 * authenticators are looked up in the shared AuthenticatorStore.
 */
package ados.policy;

import ados.auth.AuthenticatorSet;
import ados.store.AuthenticatorStore;

import com.qualevik.fido.client.sdk.auth.DefaultKeySelector;
import com.qualevik.fido.client.sdk.model.MatchCriteria;
import com.qualevik.fido.client.sdk.model.Policy;

import java.util.ArrayList;
import java.util.List;

/**
 * Narrows the server's policy to the chosen set: the accepted combinations whose every criteria
 * one of the set's authenticators meets; the disallowed list stays.
 */
public class PolicyFilter {

    public static Policy filter(Policy policy, AuthenticatorSet set, int retryCount) {
        List<MatchCriteria[]> accepted = new ArrayList<>();
        for (MatchCriteria[] combination : policy.accepted) {
            boolean met = true;
            for (MatchCriteria criteria : combination) {
                boolean any = false;
                // A null key id makes matches skip keyIDs, so only the authenticator's properties
                // count here.
                for (String aaid : set.getAaids()) {
                    any |= DefaultKeySelector.matches(criteria, AuthenticatorStore.getInstance().getAuthenticator(aaid), null);
                }
                // met stays true only if every criteria found some match, so an empty combination
                // counts as met. For example, with set {A, B} and combination [c1, c2], where c1
                // matches A and c2 matches neither, the combination is dropped.
                met &= any;
            }
            if (met) {
                accepted.add(combination);
            }
        }
        Policy filtered = new Policy();
        filtered.accepted = accepted.toArray(new MatchCriteria[0][]);
        // The disallowed array is assigned by reference and shared with the input policy.
        filtered.disallowed = policy.disallowed;
        return filtered;
    }
}

package ados.policy;

import ados.auth.AuthenticatorSet;

import com.qualevik.fido.client.sdk.model.MatchCriteria;
import com.qualevik.fido.client.sdk.model.Policy;

/**
 * The policy handed to an external client: the one combination of the set's authenticators.
 */
public class PolicyBuilder {

    public static Policy createPolicy(AuthenticatorSet set) {
        String[] aaids = set.getAaids();
        MatchCriteria[] combination = new MatchCriteria[aaids.length];
        for (int i = 0; i < aaids.length; i++) {
            combination[i] = new MatchCriteria();
            combination[i].aaid = new String[] { aaids[i] };
        }
        Policy policy = new Policy();
        policy.accepted = new MatchCriteria[][] { combination };
        return policy;
    }
}

/*
 * Implements key selection over the device's registration store. Candidate keys and allowed AAIDs
 * come from stored records that isAccepted checks against the policy. isAccepted rejects anything
 * a disallowed criteria matches, and otherwise accepts on the first accepted criteria that
 * matches. matches tests each field a criteria sets against the authenticator's metadata, by list
 * membership or by bit-mask overlap. The filter methods narrow a candidate list by decoded key
 * name or by user name, and the status and finalize hooks do nothing.
 */
package com.qualevik.fido.client.sdk.auth;

import ados.auth.AuthenticatorSet;
import ados.auth.SdkAuthenticatorHolder;
import ados.store.AuthenticatorStore;
import ados.store.UserRecord;
import internal.fido.client.sdk.core.keys.CandidateKey;

import com.qualevik.fido.client.sdk.core.internal.SdkContext;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.MatchCriteria;
import com.qualevik.fido.client.sdk.model.Policy;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Selects the registered keys an authentication may use, from the registration store and the
 * request's policy (FIDO UAF protocol, policy matching).
 */
public class DefaultKeySelector implements AuthenticatorKeySelector {

    /**
     * When this flag is set in a criteria's userVerification, every other flag in that value is
     * required instead of any one of them.
     */
    private static final long USER_VERIFY_ALL = 0x400;

    @Override
    public AccountInfo[] getAccountInfos(List<CandidateKey> candidateKeys) {
        // One account is made per candidate key, in the same order; duplicate user names are not
        // merged.
        AccountInfo[] accounts = new AccountInfo[candidateKeys.size()];
        for (int i = 0; i < accounts.length; i++) {
            accounts[i] = new AccountInfo(candidateKeys.get(i).getUserName());
        }
        return accounts;
    }

    /**
     * Keeps the keys whose alias is among the names the authenticator holds.
     */
    @Override
    public List<CandidateKey> filterKeysByIds(List<CandidateKey> candidateKeys, String[] ids) {
        List<String> names = Arrays.asList(ids);
        List<CandidateKey> result = new ArrayList<>();
        for (CandidateKey key : candidateKeys) {
            // Each candidate's key id is decoded before it is compared with the given names. The
            // input order is kept.
            if (names.contains(UafMessageUtils.uafDecodeKeyId(key.getKeyId()))) {
                result.add(key);
            }
        }
        return result;
    }

    /**
     * The AAIDs on which the user has a key the policy accepts.
     */
    @Override
    public String[] getAllowedAaids(String username, Policy policy) {
        // The linked set drops an AAID seen twice and keeps the store's entry order.
        Set<String> aaids = new LinkedHashSet<>();
        for (ados.auth.AuthenticatorEntry entry : AuthenticatorStore.getInstance().getEntries()) {
            Authenticator authenticator = entry.getAuthenticator().getAuthenticator();
            // A null appId lets records of every application count.
            for (UserRecord record : SdkContext.getInstance().getStore().findEntries(authenticator.getAaid(), null)) {
                // One matching record is enough to add the AAID.
                if (record.getUsername().equals(username) && isAccepted(policy, authenticator, record.getKeyID())) {
                    aaids.add(authenticator.getAaid());
                }
            }
        }
        return aaids.toArray(new String[0]);
    }

    @Override
    public List<CandidateKey> findCandidateKeys(SdkAuthenticatorHolder authenticatorRef, Policy policy, String appId) {
        List<CandidateKey> keys = new ArrayList<>();
        Authenticator authenticator = authenticatorRef.getAuthenticator();
        // Only records for this AAID and appId are read. Each accepted record becomes a candidate
        // carrying its key handle.
        for (UserRecord record : SdkContext.getInstance().getStore().findEntries(authenticator.getAaid(), appId)) {
            if (isAccepted(policy, authenticator, record.getKeyID())) {
                keys.add(new CandidateKey(record.getKeyID(), record.getAppID(), record.getUsername(), record.getKeyHandle()));
            }
        }
        return keys;
    }

    /**
     * No per-authenticator status is kept.
     */
    @Override
    public void updateAuthenticatorStatus(Map<String, AuthenticatorStatus> authenticatorSet) {
    }

    /**
     * Nothing is left to apply: the signature counters are stored as each assertion is signed.
     */
    @Override
    public void applyFinalizeResponse(List<AuthenticatorSet> authenticatorSet, String userName) {
    }

    @Override
    public List<CandidateKey> filterKeysByAccount(List<CandidateKey> candidateKeys, AccountInfo accountInfo) {
        List<CandidateKey> result = new ArrayList<>();
        for (CandidateKey key : candidateKeys) {
            // User names are compared exactly and case-sensitively.
            if (key.getUserName().equals(accountInfo.getUserName())) {
                result.add(key);
            }
        }
        return result;
    }

    /**
     * True when some accepted combination has a criteria for the authenticator (and key, when
     * given) and no disallowed criteria matches it.
     */
    public static boolean isAccepted(Policy policy, Authenticator authenticator, String keyId) {
        // Disallowed is checked first, so a key that is both disallowed and accepted is rejected.
        if (policy.disallowed != null) {
            for (MatchCriteria criteria : policy.disallowed) {
                if (matches(criteria, authenticator, keyId)) {
                    return false;
                }
            }
        }
        if (policy.accepted != null) {
            for (MatchCriteria[] combination : policy.accepted) {
                // One matching criteria in any combination is enough, and the rest of that
                // combination is not required. For example, accepted [[A],[B,C]] accepts an
                // authenticator that matches only C.
                for (MatchCriteria criteria : combination) {
                    if (matches(criteria, authenticator, keyId)) {
                        return true;
                    }
                }
            }
        }
        // A missing accepted list, or no match in it, rejects.
        return false;
    }

    /**
     * Every field the criteria sets must match the authenticator; keyIDs is checked only when a
     * key is given.
     */
    public static boolean matches(MatchCriteria criteria, Authenticator authenticator, String keyId) {
        String aaid = authenticator.getAaid();
        if (criteria.aaid != null && !Arrays.asList(criteria.aaid).contains(aaid)) {
            return false;
        }
        // The vendor id is the part of the AAID before '#'. For AAID ABCD#0001 the value compared
        // is ABCD.
        if (criteria.vendorID != null && !Arrays.asList(criteria.vendorID).contains(aaid.substring(0, aaid.indexOf('#')))) {
            return false;
        }
        // With a null keyId, the criteria's keyIDs never exclude anything; PolicyFilter relies on
        // this.
        if (criteria.keyIDs != null && keyId != null && !Arrays.asList(criteria.keyIDs).contains(keyId)) {
            return false;
        }
        if (criteria.userVerification != null) {
            long wanted = criteria.userVerification;
            long actual = authenticator.getUserVerification();
            // With the all-flag set, every other wanted flag must be present; without it, any
            // overlap is enough. Wanted 0x402 needs 0x2, so actual 0x3 passes. Wanted 0x6 passes
            // for actual 0x2 (0x2 & 0x6 is non-zero) but fails for 0x1.
            if ((wanted & USER_VERIFY_ALL) != 0 ? (actual & wanted & ~USER_VERIFY_ALL) != (wanted & ~USER_VERIFY_ALL) : (actual & wanted) == 0) {
                return false;
            }
        }
        // These four fields pass when at least one bit overlaps the authenticator's value, so a
        // criteria value of 0 always fails.
        if (criteria.keyProtection != null && (criteria.keyProtection & authenticator.getKeyProtection()) == 0) {
            return false;
        }
        if (criteria.matcherProtection != null && (criteria.matcherProtection & authenticator.getMatcherProtection()) == 0) {
            return false;
        }
        if (criteria.attachmentHint != null && (criteria.attachmentHint & authenticator.getAttachmentHint()) == 0) {
            return false;
        }
        if (criteria.tcDisplay != null && (criteria.tcDisplay & authenticator.getTcDisplay()) == 0) {
            return false;
        }
        // The authenticator's algorithm and assertion scheme must appear in the criteria's lists
        // exactly.
        if (criteria.authenticationAlgorithms != null && !contains(criteria.authenticationAlgorithms, authenticator.getAuthenticationAlgorithm())) {
            return false;
        }
        if (criteria.assertionSchemes != null && !Arrays.asList(criteria.assertionSchemes).contains(authenticator.getAssertionScheme())) {
            return false;
        }
        // The attestation check comes last and its result is returned directly. It passes if any
        // of the authenticator's types is listed, so an authenticator with no attestation types
        // fails.
        if (criteria.attestationTypes != null) {
            boolean any = false;
            for (short type : authenticator.getAttestationTypes()) {
                any |= contains(criteria.attestationTypes, type);
            }
            return any;
        }
        return true;
    }

    /**
     * A linear search; an empty array never contains the value.
     */
    private static boolean contains(int[] values, int value) {
        for (int candidate : values) {
            if (candidate == value) {
                return true;
            }
        }
        return false;
    }
}

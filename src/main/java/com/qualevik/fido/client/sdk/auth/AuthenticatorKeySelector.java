/*
 * Contract for selecting signing keys. It finds candidate keys for an authenticator, policy and
 * app id, and narrows them by key ids or by account. It also turns keys into account infos, lists
 * allowed AAIDs for a user and policy, and applies authenticator status and finalize responses.
 * LocalUafAuthenticator uses it to find, filter and present keys.
 */
package com.qualevik.fido.client.sdk.auth;

import ados.auth.AuthenticatorSet;
import ados.auth.SdkAuthenticatorHolder;
import internal.fido.client.sdk.core.keys.CandidateKey;

import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Policy;

import java.util.List;
import java.util.Map;

public interface AuthenticatorKeySelector {

    AccountInfo[] getAccountInfos(List<CandidateKey> candidateKeys);

    List<CandidateKey> filterKeysByIds(List<CandidateKey> candidateKeys, String[] ids);

    String[] getAllowedAaids(String username, Policy policy);

    List<CandidateKey> findCandidateKeys(SdkAuthenticatorHolder authenticatorRef, Policy policy, String appId);

    void updateAuthenticatorStatus(Map<String, AuthenticatorStatus> authenticatorSet);

    void applyFinalizeResponse(List<AuthenticatorSet> authenticatorSet, String userName);

    List<CandidateKey> filterKeysByAccount(List<CandidateKey> candidateKeys, AccountInfo accountInfo);
}

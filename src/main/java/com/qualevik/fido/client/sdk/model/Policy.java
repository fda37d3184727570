/*
 * Authenticator policy: accepted combinations of criteria, and criteria that exclude
 * authenticators.
 */
package com.qualevik.fido.client.sdk.model;

public class Policy {
    public MatchCriteria[][] accepted;
    public MatchCriteria[] disallowed;
}

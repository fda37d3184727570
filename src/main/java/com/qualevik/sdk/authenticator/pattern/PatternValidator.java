package com.qualevik.sdk.authenticator.pattern;

/**
 * Keeps and checks the user's pattern for a {@link PatternView}.
 */
public interface PatternValidator {

    /** Stores a confirmed enrolment pattern. */
    void storePattern(String pattern);

    /** @return true when the pattern matches the enrolled one. */
    boolean matchesPattern(String pattern);
}

package com.telletro.biometric.r2fas.uap.account;

/**
 * Argument keys shared by the add-account fragments.
 */
public final class AccountArguments {

    /** Same key AddAccountFragment writes the contact list under. */
    public static final String CONTACT_LIST_KEY = AddAccountFragment.CONTACT_LIST_KEY;

    private AccountArguments() {
    }
}

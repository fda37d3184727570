/*
 * Contract for completing registration entries of one holder type, throwing on any failure.
 */
package com.qualevik.fido.client.sdk.reg;

import ados.auth.AuthenticatorHolder;

import java.util.Collection;

public interface RegistrationFinaliser<T extends AuthenticatorHolder> {

    void finaliseEntries(Collection<RegistrationEntry<T>> entries) throws Exception;
}

/*
 * Per-AAID registration record; abortRegistrations treats a null keyId as nothing registered, and
 * AdosCaptureHandler reads registrationAssertion to build its capture message.
 */
package com.qualevik.fido.client.sdk.reg;

import ados.auth.AuthenticatorHolder;
import ados.auth.RegistryEntryHolder;

import com.qualevik.fido.client.sdk.model.AuthenticatorRegistrationAssertion;

public class RegistrationEntry<T extends AuthenticatorHolder> extends RegistryEntryHolder<T> {
	
	public AuthenticatorRegistrationAssertion registrationAssertion;
	public byte [] keyId;
	public String keyHandle;
	
}

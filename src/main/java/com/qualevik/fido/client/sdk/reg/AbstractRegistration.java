/*
 * Collects one RegistrationEntry per AAID of the given authenticator set, then keeps the request
 * state and result callback so subclasses can drive the actual registration. startRegistration
 * must run first: until it has, the getters return null and the entry list is empty. The list is
 * handed out by reference, so results written into its entries are seen by every holder.
 */
package com.qualevik.fido.client.sdk.reg;

import ados.auth.AbstractUafOperation;
import ados.auth.AuthenticatorEntry;
import ados.auth.AuthenticatorHolder;
import ados.auth.AuthenticatorSet;
import ados.auth.RegistrationProtocol;
import ados.auth.RegistrationState;

import com.qualevik.fido.client.sdk.core.Error;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractRegistration<T extends AuthenticatorHolder> extends AbstractUafOperation implements RegistrationProtocol {
	
	private RegistrationState requestContext;
	private RegistrationProtocol.Callback callback;	
	
	private List<RegistrationEntry<T>> entries = new ArrayList<>();
	
	@Override
	public void startRegistration(AuthenticatorSet set, RegistrationState registrationState, RegistrationProtocol.Callback callback) {

		// Entries are added in the order getAaids returns, so index i of the list matches AAID i;
		// if any lookup throws, the method returns early and stores neither the state nor the
		// callback.
		for (String aaid : set.getAaids()) {
			
			AuthenticatorEntry entry;
			
			try {
				entry = findEntry(set, aaid);
			
			} catch(Exception e) {
				
				callback.onResult(Error.UNEXPECTED_ERROR);
				return;
				
			}
			
			RegistrationEntry<T> registration = new RegistrationEntry<>();
			registration.entry = entry;
			
			entries.add(registration);
		}
		
		setAuthenticatorSet(set);
		
		this.requestContext = registrationState;
		this.callback = callback;
	}
	
	protected List<RegistrationEntry<T>> getEntries(){
		return this.entries;
	}
	
	protected RegistrationProtocol.Callback getCallback() {
		return callback;
	}
	
	protected RegistrationState getRequestContext() {
		return requestContext;
	}
}

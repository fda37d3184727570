package com.qualevik.fido.client.sdk.ui;

import ados.store.AuthenticatorStore;

import com.qualevik.sdk.authenticator.AuthenticatorInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates an Authenticator Set.<br>
 *
 */
public class AuthenticatorSet {

	/**
	 * May be null; every method except getAuthenticatorInfo treats a null array as an empty set.
	 */
	final String[] aaids;
	
	AuthenticatorSet(String[] aaids) {
		this.aaids = aaids;
	}

	public String[] getAaids() {
		return aaids;
	}
	
	/**
	 * Checks if the authenticator is contained in the current {@link AuthenticatorSet}.
	 * @param aaid The AAID that uniquely identifies the type of authenticator. 
	 * @return {@code true} if the {@link AuthenticatorSet} contains an authenticator 
	 * with the same AAID as provided in the parameters.	
	 */	
	public boolean containsAaid(String aaid){
		if (aaids == null) return false;		
		for (int i = 0; i < getNumberOfFactors(); i++) {
			// The argument is the receiver, so a null aaid throws unless the set is null or empty.
			if (aaid.equals(aaids[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks if the factor is contained in the current {@link AuthenticatorSet}.<br> <br>
	 * @param factor The factor the authenticator uses to authenticate the user, such as 
	 * something they are, have or know.
	 * @return {@code true} if the {@link AuthenticatorSet} contains an authenticator 
	 * with the same factor as provided in the parameters.
	 */	
	public boolean containsFactor(AuthenticatorInstance.Factor factor){
		if (aaids == null) return false;		
		for (int i = 0; i < getNumberOfFactors(); i++) {
			// Each check builds a descriptor through AuthenticatorStore, so the cost grows with
			// the set size.
			if (factor == getAuthenticatorInfo(i).getFactor()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Provides descriptor information for a single authenticator in the {@link AuthenticatorSet}, with the selected position.<br> <br>
	 * @param position The authenticator position ranging from zero to the number 
	 * of authenticators in the group minus one.
	 * @return {@link AuthenticatorDescriptor}.
     * @see AuthenticatorDescriptor
	 * @exception IndexOutOfBoundsException When an invalid authenticator position is provided.
     */
	public AuthenticatorDescriptor getAuthenticatorInfo(int position) {
		// Unlike the other methods, a null array gives null here rather than an empty answer.
		if (aaids == null){
			return null;
		}
		
		if (position < 0) {
			throw new IndexOutOfBoundsException("negative authenticator index value: " + position);
		}
		// With three AAIDs, positions 0 to 2 are valid and 3 throws
		// ArrayIndexOutOfBoundsException.
		if (position >= aaids.length || position < 0) {
			throw new ArrayIndexOutOfBoundsException("Authenticator index out of bounds. Supplied " +
					"value: " + position + ". Number of authenticators in group: " + aaids.length);
		}
		return new AuthenticatorDescriptor(AuthenticatorStore.getInstance().getAuthenticator(aaids[position]));
		
	}
	
	/**
	 * Provides descriptor information for all authenticators in the {@link AuthenticatorSet}.<br><br>
	 * @return A list of {@link AuthenticatorDescriptor}.
	 * @see AuthenticatorDescriptor
	 */
	public List<AuthenticatorDescriptor> getAuthenticatorInfoList() {
		List<AuthenticatorDescriptor> list = new ArrayList<AuthenticatorDescriptor>();
		if (aaids == null) return list;
		for (int i = 0; i < getNumberOfFactors(); i++) {
			// Yields one descriptor per AAID, in the order the AAIDs are stored.
			list.add(getAuthenticatorInfo(i));				
		}
		return list;
	}
	
	/**
	 * Returns the number of authenticators within the {@link AuthenticatorSet}.<br> <br>
	 * @return The number of authenticators.
     */
	public int getNumberOfFactors() {
		if (aaids == null) return 0;
		return aaids.length;
	}

	/**
	 * Verifies whether there is more than one authenticator within the {@link AuthenticatorSet}.<br> <br>
	 * @return {@code true} if the {@link AuthenticatorSet} consists of more than one authenticator. 
	 * Otherwise {@code false}.
     */
	public boolean isMultiFactor() {
		return (aaids != null && aaids.length > 1); 
	}
}

package com.qualevik.fido.client.sdk.ui;

import com.qualevik.sdk.authenticator.AuthenticatorInstance.VerificationFactor;

/**
 * A container and accessor class for a set of paged UI authenticators.
 *
 */
public class PagedUIAuthenticators {
	
	/**
	 * Default for updateAuthenticatorIndex when no single authenticator is being updated.
	 */
	public static final int UNDEFINED_AUTHENTICATOR_INDEX = -1;
	
	private PagedUIAuthenticator[] authenticators;
	private boolean authentication;
	private boolean update;
	private int updateAuthenticatorIndex = UNDEFINED_AUTHENTICATOR_INDEX;

	/**
	 * Creates a new PagedUIAuthenticators instance.
	 * 
	 * @param  authenticators  Collection of authenticators to use.
	 * @param  authentication  {@code true} if used for authentication.
	 */
	public PagedUIAuthenticators(PagedUIAuthenticator[] authenticators, boolean authentication) {
		// With no update, the update flag is false and the index is undefined.
		this(authenticators, authentication, false, UNDEFINED_AUTHENTICATOR_INDEX);
	}

	/**
	 * Returns whether an authenticator with the given AAID exists in the authenticator collection.
	 * 
	 * @param  aaid  Authenticator AAID.
	 * @return {@code true} when the array contains the identifier; otherwise {@code false}
	 */
	public boolean containsAaid(String aaid) {
		return getAuthenticatorWithAaid(aaid) != null;
	}

	/**
	 * Returns whether an authenticator with the given factor exists in the authenticator collection.
	 * 
	 * @param  factor  Authenticator verification factor.
	 * @return {@code true} when the array contains the factor; otherwise {@code false}
	 */
	public boolean containsFactor(VerificationFactor factor) {
		return getAuthenticatorWithFactor(factor) != null;
	}

	/**
	 * Returns whether an authenticator with the given factor and server-based flag exists in the authenticator collection.
	 *
	 * @param  factor  Authenticator verification factor.
	 * @param  serverBased  {@code true} if the factor is server-based.
	 * @return {@code true} when the array contains the factor; otherwise {@code false}
	 */
	public boolean containsFactor(VerificationFactor factor, boolean serverBased) {
		return getAuthenticatorWithFactor(factor, serverBased) != null;
	}
	
	/**
	 * Returns the authenticator with the given AAID if it exists in the authenticator collection.
	 * 
	 * @param   aaid  Authenticator AAID.
	 * @return  Wrapped and indexed authenticator; or {@code null} if the authenticator cannot be found.
	 */
	public IndexedAuthenticator getAuthenticatorWithAaid(String aaid) {
		
		if (authenticators == null) {
			return null;
		}
		
		// Returns the first match. The index is the array position, which ControllerAccessor uses
		// to index getPagedUIAuthenticators(). Every element must be non-null.
		for (int i = 0; i < authenticators.length; ++i) {
			if (authenticators[i].getAuthenticatorInfo().getAaid().equals(aaid)) {
				return new IndexedAuthenticator(authenticators[i], i);
			}
		}
		
		return null;
	}	

	/**
	 * Returns the authenticator with the given factor if it exists in the authenticator collection.
	 * 
	 * @param   factor  Authenticator verification factor.
	 * @return  Wrapped and indexed authenticator; or {@code null} if the authenticator cannot be found.
	 */
	public IndexedAuthenticator getAuthenticatorWithFactor(VerificationFactor factor) {
		
		if (authenticators == null) {
			return null;
		}
		
		// Order matters: when two authenticators share a factor, the earlier one always wins.
		for (int i = 0; i < authenticators.length; ++i) {
			if (authenticators[i].getAuthenticatorInfo().getFactor() == factor) {
				return new IndexedAuthenticator(authenticators[i], i);
			}
		}
		
		return null;
	}

	/**
	 * Returns the authenticator with the given factor and server-based flag if it exists in the authenticator collection.
	 *
	 * @param   factor  Authenticator verification factor.
	 * @param   serverBased  Server-based flag.
	 * @return  Wrapped and indexed authenticator; or {@code null} if the authenticator cannot be found.
	 */
	public IndexedAuthenticator getAuthenticatorWithFactor(VerificationFactor factor, boolean serverBased) {

		if (authenticators == null) {
			return null;
		}

		for (int i = 0; i < authenticators.length; ++i) {
			// Both the factor and the server-based flag must match, so this can find an
			// authenticator that the single-argument overload would pass over.
			if ((authenticators[i].getAuthenticatorInfo().getFactor() == factor) &&
				(authenticators[i].getAuthenticatorInfo().isServerBased() == serverBased)) {

				return new IndexedAuthenticator(authenticators[i], i);
			}
		}

		return null;
	}

	/**
	 * Returns the authenticator collection.
	 * 
	 * @return The authenticator collection.
	 */
	public PagedUIAuthenticator[] getPagedUIAuthenticators() {
		// Returns the field itself, so changes made through it affect later lookups and any
		// indexes already handed out.
		return authenticators;
	}

	/**
	 * Returns whether the collection is to be used for authentication.
	 * 
	 * @return {@code true} if used for authentication.
	 */
	public boolean isAuthentication() {
		return authentication;
	}
	
	/**
	 * Creates a new PagedUIAuthenticators instance.
	 * 
	 * @param  authenticators  Collection of authenticators to use.
	 * @param  authentication  {@code true} if used for authentication.
	 * @param  update  Update flag.
	 */
	public PagedUIAuthenticators(PagedUIAuthenticator[] authenticators, boolean authentication, boolean update) {
		this(authenticators, authentication, update, UNDEFINED_AUTHENTICATOR_INDEX);
	}

	/**
	 * Creates a new PagedUIAuthenticators instance.
	 *
	 * @param  authenticators  Collection of authenticators to use.
	 * @param  authentication  {@code true} if used for authentication.
	 * @param  update  Update flag.
	 * @param  updateAuthenticatorIndex  Index of the authenticator in the array that is to be updated.
	 */
	public PagedUIAuthenticators(PagedUIAuthenticator[] authenticators, boolean authentication, boolean update,
										 int updateAuthenticatorIndex) {
		this.authentication = authentication;
		this.authenticators = authenticators;
		this.update = update;
		// The index is not checked against the array length or the update flag. Callers must keep
		// it in range or leave it at UNDEFINED_AUTHENTICATOR_INDEX.
		this.updateAuthenticatorIndex = updateAuthenticatorIndex;
	}

	/**
	 * Returns whether the collection is to be used for an update.
	 * 
	 * @return the update flag.
	 */
	public boolean isUpdate() {
		return update;
	}

	/**
	 * Returns the index of the authenticator that needs to be updated.
	 * 
	 * @return the index of the authenticator that needs to be updated.
	 */
	public int getUpdateAuthenticatorIndex() {
		return updateAuthenticatorIndex;
	}
}

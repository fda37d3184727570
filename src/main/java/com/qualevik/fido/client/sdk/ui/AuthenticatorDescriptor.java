package com.qualevik.fido.client.sdk.ui;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.sdk.authenticator.AuthenticatorInstance;

/** The {@link AuthenticatorDescriptor} class describes an authenticator. */
public class AuthenticatorDescriptor {

	/**
	 * Every getter reads this authenticator, so a null authenticator makes getAaid throw.
	 */
	private final Authenticator authenticator;

	public AuthenticatorDescriptor(Authenticator authenticator) {
		this.authenticator = authenticator;
	}
	
	/**
	 * Get the AAID that uniquely identifies the type of authenticator. 
	 * This string will remain unchanged for subsequent uses of the same type of authenticator.
	 * @return An AAID.
	 */	
	public String getAaid() {
		return authenticator.getAaid();
	}
	
	/**
	 * Return the factor the authenticator uses to authenticate the user, such as a something they are, have or know.
	 * @return The factor an authenticator uses.
	 */	
	public AuthenticatorInstance.Factor getFactor() {
		return UIHelper.getFactor(authenticator);
	}
	
	/**
	 * Get the authenticator metadata.
	 * @return The {@link Authenticator} metadata. An AAID is used to identify this type of authenticator.
	 */
	public Authenticator getMetadata() {
		return authenticator;
	}
	
	/**
	 * Determine if the authenticator can be used with an ADoS server.
	 * @return Return {@code true} if the authenticator is ADoS compatible. 
     */
	public boolean isServerBased(){
		// ADoS compatibility is what this class reports as being server based.
		return UIHelper.isAdosCompatible(authenticator);
	}
}

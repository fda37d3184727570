package com.qualevik.fido.client.sdk.ui;

/**
 * The position of a paged UI authenticator in its collection; callers take the authenticator
 * from the collection by it.
 */
public class IndexedAuthenticator {

	private final int index;

	public IndexedAuthenticator(PagedUIAuthenticator authenticator, int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}

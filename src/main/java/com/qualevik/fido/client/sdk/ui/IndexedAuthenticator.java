package com.qualevik.fido.client.sdk.ui;

/**
 * A paged UI authenticator with its position in the collection.
 */
public class IndexedAuthenticator {

	private final PagedUIAuthenticator authenticator;
	private final int index;

	public IndexedAuthenticator(PagedUIAuthenticator authenticator, int index) {
		this.authenticator = authenticator;
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}

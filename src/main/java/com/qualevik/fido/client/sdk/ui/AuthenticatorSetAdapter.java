/*
 * Builds one label per authenticator set, keeping the order of the sets, and gives the labels to
 * ArrayAdapter with the single-line row layout.
 */
package com.qualevik.fido.client.sdk.ui;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import com.qualevik.fido.client.sdk.model.Authenticator;

/**
 * One row per authenticator set, showing the titles of its authenticators.
 */
public class AuthenticatorSetAdapter extends ArrayAdapter<String> {

	public AuthenticatorSetAdapter(Context context, Authenticator[][] authenticatorSets) {
		super(context, android.R.layout.simple_list_item_1, titles(authenticatorSets));
	}

	private static String[] titles(Authenticator[][] authenticatorSets) {
		String[] titles = new String[authenticatorSets.length];
		for (int i = 0; i < authenticatorSets.length; i++) {
			String[] names = new String[authenticatorSets[i].length];
			for (int j = 0; j < names.length; j++) {
				names[j] = authenticatorSets[i][j].getTitle();
			}
			// Titles "Passcode" and "Face" give "Passcode + Face". A set with one member shows its
			// title alone, and an empty set gives an empty label.
			titles[i] = TextUtils.join(" + ", names);
		}
		return titles;
	}
}

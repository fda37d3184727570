/*
 * Maps the accounts to their user names, keeping their order, and gives that array to ArrayAdapter
 * with the platform's single-line row layout.
 */
package com.qualevik.fido.client.sdk.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.qualevik.fido.client.sdk.model.AccountInfo;

/**
 * One row per account, showing its user name.
 */
public class AccountInfoAdapter extends ArrayAdapter<String> {

	public AccountInfoAdapter(Context context, AccountInfo[] accounts) {
		super(context, android.R.layout.simple_list_item_1, userNames(accounts));
	}

	/**
	 * A null array, or a null entry, throws here.
	 */
	private static String[] userNames(AccountInfo[] accounts) {
		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			names[i] = accounts[i].getUserName();
		}
		return names;
	}
}

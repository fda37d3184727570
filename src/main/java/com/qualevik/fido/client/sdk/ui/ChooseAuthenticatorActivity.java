/*
 * Lets the user pick one authenticator set from a JSON-encoded String[][] of AAIDs passed as
 * EXTRA_AUTHENTICATOR_SETS. onCreate resolves every AAID to an Authenticator through
 * AuthenticatorStore and lists the rows. A tap returns the chosen row's AAIDs as a plain String[]
 * extra, not as JSON. Back press and outside touches are ignored, and the cancel button finishes
 * with RESULT_OK and no chosen-set extra.
 */
package com.qualevik.fido.client.sdk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;
import ados.store.AuthenticatorStore;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fidosdklib.R;

public class ChooseAuthenticatorActivity extends BaseUIActivity {

	public static final String EXTRA_AUTHENTICATOR_SETS = "authenticatorSets";
	public static final String EXTRA_CHOSEN_AUTHENTICATOR_SET = "chosenAuthenticatorSet";
	
	private Authenticator[][] authenticatorSets;
	private Gson serializer = new Gson();
	
	@Override
	public void onBackPressed() {

		// Back press is ignored.
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_authenticator);
		
		setFinishOnTouchOutside(false);

		Bundle extras = getIntent().getExtras();
		String authenticatorSetsJson = extras.getString(EXTRA_AUTHENTICATOR_SETS);
		
		String[][] authenticatorSetsAaids = serializer.fromJson(authenticatorSetsJson, String[][].class);
		// Rows keep their order, so a list position equals the row index in the incoming JSON
		// array.
		authenticatorSets = toAuthenticatorSets(authenticatorSetsAaids);

		ListView listView = findViewById(R.id.list_view_authenticatorsets);
		AuthenticatorSetAdapter authenticatorSetAdapter = new AuthenticatorSetAdapter(this, authenticatorSets);
		listView.setAdapter(authenticatorSetAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra(EXTRA_CHOSEN_AUTHENTICATOR_SET, getAaids(authenticatorSets[position]));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		
		Button cancelButton = findViewById(R.id.choose_authenticator_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancelSelection();
			}
		});
	}

	/**
	 * Maps a set back to its AAIDs in the same order; authenticators with AAIDs "a1" and "a2" give
	 * {"a1", "a2"}.
	 */
	private String[] getAaids(Authenticator[] authenticators) {
		String aaids[] = new String[authenticators.length];
		for (int i=0; i < authenticators.length; i++) {
			aaids[i] = authenticators[i].getAaid();
		}
		return aaids;
	}

	private void cancelSelection() {

		Intent data = new Intent();
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Builds a jagged array with the same shape as the input: [["a1"], ["a2", "a3"]] yields one
	 * row of one and one row of two Authenticators, each looked up by AAID in the shared
	 * AuthenticatorStore instance.
	 */
	private Authenticator[][] toAuthenticatorSets(String[][] authenticatorAaidSets) {

		Authenticator[][] authenticatorSets = new Authenticator[authenticatorAaidSets.length][];
		for (int setId = 0; setId < authenticatorAaidSets.length; setId++) {
			authenticatorSets[setId] = new Authenticator[authenticatorAaidSets[setId].length];
			for (int factorId = 0; factorId < authenticatorAaidSets[setId].length; factorId++) {
				authenticatorSets[setId][factorId] = AuthenticatorStore.getInstance().getAuthenticator(authenticatorAaidSets[setId][factorId]);
			}
		}
		return authenticatorSets;
	}
}

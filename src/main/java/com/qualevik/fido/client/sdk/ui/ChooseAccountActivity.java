/*
 * Shows a list of accounts decoded from the JSON string extra EXTRA_USER_ACCOUNT_INFOS and returns
 * the tapped one, re-encoded as JSON, under EXTRA_CHOSEN_USER_ACCOUNT. Back press and touches
 * outside are both ignored, so the activity ends only through a list tap or the cancel button.
 * Both paths report RESULT_OK, and a cancel differs only by the missing extra.
 */
package com.qualevik.fido.client.sdk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;

import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fidosdklib.R;

public class ChooseAccountActivity extends BaseUIActivity {

	public static final String EXTRA_USER_ACCOUNT_INFOS = "userAccountInfos";
	public static final String EXTRA_CHOSEN_USER_ACCOUNT = "chosenUserAccount";
	
	private Gson serializer = new Gson();
	/**
	 * Kept as a field so the click listener indexes the same array the adapter displays; a list
	 * position maps directly to an element here.
	 */
	private AccountInfo[] accountInfos;

	@Override
	public void onBackPressed() {

		// Back press is ignored.
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_account);
		
		setFinishOnTouchOutside(false);

		Bundle extras = getIntent().getExtras();
		String accountInfosJson = extras.getString(EXTRA_USER_ACCOUNT_INFOS);
		
		accountInfos = serializer.fromJson(accountInfosJson, AccountInfo[].class);
		
		ListView listView = findViewById(R.id.list_view_user_accounts);
		AccountInfoAdapter accountInfoAdapter = new AccountInfoAdapter(this, accountInfos);
		listView.setAdapter(accountInfoAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra(EXTRA_CHOSEN_USER_ACCOUNT, serializer.toJson(accountInfos[position]));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		
		Button cancelButton = findViewById(R.id.choose_user_account_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancelSelection();
			}
		});
	}

	/**
	 * Finishes with RESULT_OK and an Intent holding no extras, unlike a selection, which adds
	 * EXTRA_CHOSEN_USER_ACCOUNT.
	 */
	private void cancelSelection() {

		Intent data = new Intent();
		setResult(RESULT_OK, data);
		finish();		
	}
}

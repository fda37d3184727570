/*
 * Lets the user pick one authenticator set when several are offered. chooseAuthenticator answers
 * at once for zero or one set. For more sets it sends their AAIDs as JSON to
 * ChooseAuthenticatorActivity and keeps the callback. processActivityResult then matches the
 * request code, turns the returned AAIDs back into Authenticator metadata through
 * AuthenticatorStore and reports to the kept callback.
 */
package com.qualevik.fido.client.sdk.ui;

import android.app.Activity;
import android.content.Intent;

import ados.store.AuthenticatorStore;
import com.google.gson.Gson;

import com.qualevik.fido.client.sdk.core.IChooseAuthenticator;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.internal.SdkContext;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fidosdklib.R;

/**
 * {@link AuthenticatorChooser} allows the user to choose between two or more authenticator 
 * combinations.
 */
public class AuthenticatorChooser extends AbstractFidoSdkUI implements IChooseAuthenticator {

	/**
	 * Set only while ChooseAuthenticatorActivity is open; null means no result is awaited.
	 */
	IChooseAuthenticatorCallback callback;
	private Gson converter = new Gson();

	/**
	 * Constructor matching the super constructor.
	 * @param activity The current activity.
	 * @param requestCode The user-assigned request code associated with the activity.
	 */
	public AuthenticatorChooser(Activity activity, int requestCode) {
		super(activity, requestCode);
	}

	private Authenticator[] toAuthenticators(String[] aaids) {
		Authenticator[] authenticators = new Authenticator[aaids.length];
		for(int i=0; i<aaids.length; i++){
			authenticators[i] = AuthenticatorStore.getInstance().getAuthenticator(aaids[i]);
		}
		return authenticators;
	}
	
	/**
	 * Example: the sets {A,B} and {C} become {{aaidA,aaidB},{aaidC}}, keeping both the order of
	 * the sets and the order within each set.
	 */
	private String[][] toAaidSets(Authenticator[][] authenticatorSets) {
		String[][] aaidSets = new String[authenticatorSets.length][];
		for(int i=0; i<authenticatorSets.length; i++){
			aaidSets[i] = new String[authenticatorSets[i].length];
			for(int j=0; j<authenticatorSets[i].length; j++){
				aaidSets[i][j] = authenticatorSets[i][j].getAaid();
			}
		}
		return aaidSets;
	}
	
	@Override
	public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedUIAuthenticators) {
		// Not used by this class.
	}	

	@Override
	public void chooseAuthenticator(Authenticator[][] authenticatorSets, IChooseAuthenticatorCallback callback) {

		// Without an activity and a non-zero request code no activity can be started, so the call
		// returns without notifying the callback.
		if(!isInitialised()){
			return;
		}
				
		if (authenticatorSets == null || authenticatorSets.length == 0) {
			if (callback != null) {
				callback.onChooseAuthenticatorFailed(SdkContext.getInstance().getContext().getString(R.string.uaf_error_unexpected));
			}
	
		// If there is only one authenticator set supplied then return the set, as there is no need to
		// show a choice.
		} 
		else if (authenticatorSets.length == 1) {
	
			callback.onChooseAuthenticatorComplete(authenticatorSets[0]);
		
		} 
	    else {

	    	Intent intent = new Intent(getActivity(), ChooseAuthenticatorActivity.class);
	    	String[][] aaidSets = toAaidSets(authenticatorSets);
	    	// Only AAID strings are sent, as one JSON string extra; the chosen set is read back as
	    	// a string array extra.
	    	intent.putExtra("authenticatorSets", converter.toJson(aaidSets));
	        getActivity().startActivityForResult(intent, getRequestCode());
	        // Stored after the activity is started so that processActivityResult can reach it.
	        this.callback = callback;
	    }
	}		

	@Override
	public void processActivityResult(int requestCode, int resultCode, Intent intent) {

		if (callback == null) {
			return;
		}
		
		// Results for other request codes are ignored and leave the callback in place.
		if (requestCode == getRequestCode()) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				String[] aaids = intent.getStringArrayExtra("chosenAuthenticatorSet");
				if (aaids == null) {
					callback.onChooseAuthenticatorComplete((Authenticator[]) null);
				} else {
					Authenticator[] chosenAuthenticators = toAuthenticators(aaids);					
					callback.onChooseAuthenticatorComplete(chosenAuthenticators);
				}
				break;
			case Activity.RESULT_CANCELED:
				if (callback != null) {
					callback.onChooseAuthenticatorFailed(SdkContext.getInstance().getContext().getString(R.string.ui_activity_unexpected_cancel));
				}
				break;
			}
			// Cleared for every result with this request code, including result codes other than
			// OK and CANCELED, which get no callback call.
			callback = null;
		}	
	}
}

package com.qualevik.fido.client.sdk.ui;

import android.app.Activity;

/** {@link AbstractFidoSdkUI} is the base abstract class for other UI classes within the SDK. */
public abstract class AbstractFidoSdkUI implements IFidoSdkUI {
	
	private Activity activity;
	private int requestCode;
	
	/**
	 * Constructor matching the super constructor.
	 */
	public AbstractFidoSdkUI(){
		// Constructor matching the super is implicitly called
		
	}
	
	/**
	 * Constructor inherited by all the UI classes.
	 * @param activity The current activity.
	 * @param requestCode The user-assigned request code associated with the activity.
	 */
	public AbstractFidoSdkUI(Activity activity, int requestCode){
		// Stores the code as given, so a zero code passed here leaves isInitialised false.
		this.activity = activity;
		this.requestCode = requestCode;
	}
	
	/**
	 * Get the activity.
	 * @return The current activity, assigned using the {@code setActivity} method. {@code null} 
	 * if not set.
	 */	
	protected Activity getActivity() {
		return activity;
	}

	/**
	 * Get the request code configured for this instance.
	 * @return The request code configured using the {@code setRequestCode} method. Zero 
	 * if not set.
	 */		
	protected int getRequestCode() {
		return requestCode;
	}

	/**
	 * Indicates if the activity and request code have been set. 
	 * @return {@code true} if both the activity and the request code have 
	 * been set, {@code false} otherwise.
	 */	
	protected boolean isInitialised(){
		// Zero doubles as "not set", which is why setRequestCode rejects zero and negative codes.
		return activity != null && requestCode != 0;
	}

	/**
	 * Set the activity.
	 * @param activity The activity.
	 */
	@Override
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Set a request code which can be unique within your application 
	 * to ensure no two SDK calls have the same code.
	 * @param requestCode An integer value.
	 * @exception IllegalArgumentException When the {@code requestCode} is less than one.
	 */		
	@Override
	public void setRequestCode(int requestCode) {
		// Rejecting values below one keeps zero free to mean "not set" for isInitialised.
		if(requestCode <= 0){
			throw new IllegalArgumentException("Request code must be greater than zero. Supplied " +
					"value: " + requestCode);
		}
		this.requestCode = requestCode;
	}
}

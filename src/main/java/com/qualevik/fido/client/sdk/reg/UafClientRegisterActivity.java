/*
 * Forwards a registration request to an external UAF client app and relays the result to
 * RegistrationCallbackRegistry. onCreate reads the request JSON and the client identifier from its
 * extras, wraps the request in a Registration-type client message and sends it; the client's reply
 * comes back in onUafAppCommsComplete. The request JSON is passed on as text rather than parsed
 * into a model.
 */
package com.qualevik.fido.client.sdk.reg;

import android.os.Bundle;
import android.view.WindowManager;

import ados.logging.Logger;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.uaf.UAFAppActivity;
import com.qualevik.fido.client.sdk.uaf.client.UafClientUtils;
import com.qualevik.fido.client.sdk.uaf.client.UafOperationType;
import com.qualevik.fidosdklib.R;

public class UafClientRegisterActivity extends UAFAppActivity {
	
	/**
	 * These are the extra keys that onCreate reads from the launching intent.
	 */
	public static String EXTRA_UAF_CLIENT_IDENTIFIER = "UafClientIdentifier";
	public static String EXTRA_REGISTRATION_REQUEST = "RegistrationRequest"; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uaf_client_register);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                          WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		try {
			
			Bundle intentExtras = getIntent().getExtras();
			
			// With no extras, getExtras returns null and the failure is reported as
			// UNEXPECTED_ERROR.
			String registrationRequestJson = intentExtras.getString(EXTRA_REGISTRATION_REQUEST);
			String uafClientIdentifier = intentExtras.getString(EXTRA_UAF_CLIENT_IDENTIFIER);
		
	    	String jsonMessage = UafClientUtils.buildMessage(UafOperationType.Registration, registrationRequestJson);
	    		    	
	    	sendUafClientIntent(UafOperationType.Registration, jsonMessage, uafClientIdentifier);
	    	
		} catch (UafProcessingException e) {
			
			Logger.error("Failed to send UAF registration client intent");
			// The activity finishes first and then the failure is reported; a
			// UafProcessingException keeps its own error while other throwables become
			// UNEXPECTED_ERROR.
			super.finish();
			
			RegistrationCallbackRegistry.getInstance().notifyRegistrationFailed(e.getError());
			
		
		} catch(Throwable e) {
			
			Logger.error("Failed to send UAF registration client intent");
			Logger.error(Logger.getStackTrace(e));
			super.finish();
			
			RegistrationCallbackRegistry.getInstance().notifyRegistrationFailed(Error.UNEXPECTED_ERROR);
			
		}
        
    }

	@Override
	protected void onUafAppCommsComplete(int resultCode, String message, Error error) {
		
		finish();
		
		// The Android result code is ignored; only the error's code decides between the complete
		// and failed notifications.
		if (error.getCode() == Error.NO_ERROR.getCode()) {
			RegistrationCallbackRegistry.getInstance().notifyRegistrationComplete(message);
		} else {
			RegistrationCallbackRegistry.getInstance().notifyRegistrationFailed(error);
		}
		
	}

}

/*
 * Forwards a register request to an external ASM and relays the outcome to
 * RegistrationCallbackRegistry. onCreate reads the request JSON and the ASM identifier from its
 * extras, rebuilds the RegisterAsmRequest, turns it into an ASM intent and sends it; the reply
 * arrives in onUafAppCommsComplete. Every path that ends the exchange finishes the activity before
 * notifying the registry.
 */
package com.qualevik.fido.client.sdk.reg;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import ados.logging.Logger;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.AsmRequest;
import com.qualevik.fido.client.sdk.model.RegisterAsmRequest;
import com.qualevik.fido.client.sdk.uaf.UAFAppActivity;
import com.qualevik.fido.client.sdk.uaf.asm.AsmIntentBuilder;
import com.qualevik.fidosdklib.R;
import com.google.gson.Gson;

public class UafAsmRegisterActivity extends UAFAppActivity {
	
	/**
	 * These are the extra keys read in onCreate; the launching intent must use the same names.
	 */
	public static String EXTRA_UAF_ASM_IDENTIFIER = "UafAsmIdentifier";
	public static String EXTRA_REGISTER_REQUEST = "RegisterAsmRequest"; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uaf_asm_register);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                          WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Intent intent = null;
		
		try {
			
			// Missing extras make getExtras return null, and the resulting exception is reported
			// as UNEXPECTED_ERROR.
			Bundle intentExtras = getIntent().getExtras();
			
			String registrationRequestJson = intentExtras.getString(EXTRA_REGISTER_REQUEST);
			String uafAsmIdentifier = intentExtras.getString(EXTRA_UAF_ASM_IDENTIFIER);
		
			RegisterAsmRequest register = new Gson().fromJson(registrationRequestJson, RegisterAsmRequest.class);
	    	
	    	AsmIntentBuilder builder = new AsmIntentBuilder(register);
	    	intent = builder.build();
	    	
	    	sendUafAsmIntent(AsmRequest.Type.Register, intent, uafAsmIdentifier);
	    	
		} catch (UafProcessingException e) {
			
			Logger.error("Failed to send UAF registration ASM intent");
			// The activity finishes before the failure is reported, and a UafProcessingException
			// keeps its own error.
			super.finish();
			
			RegistrationCallbackRegistry.getInstance().notifyRegistrationFailed(e.getError());
			
		
		} catch(Throwable e) {
			
			Logger.error("Failed to send UAF registration ASM intent");
			Logger.error(Logger.getStackTrace(e));
			super.finish();
			
			RegistrationCallbackRegistry.getInstance().notifyRegistrationFailed(Error.UNEXPECTED_ERROR);
			
		}
        
    }

	@Override
	protected void onUafAppCommsComplete(int resultCode, String message, Error error) {
		
		finish();
		
		// Success is decided by comparing the error's code with NO_ERROR's; resultCode is unused.
		if (error.getCode() == Error.NO_ERROR.getCode()) {
			RegistrationCallbackRegistry.getInstance().notifyRegistrationComplete(message);
			
		} else {
			RegistrationCallbackRegistry.getInstance().notifyRegistrationFailed(error);
		}
	}

}

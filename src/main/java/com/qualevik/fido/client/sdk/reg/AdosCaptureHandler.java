/*
 * Runs an ADoS authenticator registration whose captured user data must be checked by the
 * application's server before the key is kept. When the authenticator reports a message, a
 * background task finalises the current entry, builds a JSON capture message and passes it to the
 * request's callback delegate, with this object as the reply target. The server's reply arrives in
 * onServerAuthenticateComplete, whose code decides whether to terminate with commit and finalise,
 * recapture, or terminate and fail. Failures through failRegistration, code 1493 or other codes
 * terminate the authenticator first and report only from the completion listener.
 */
package com.qualevik.fido.client.sdk.reg;

import android.os.AsyncTask;
import android.os.Bundle;

import ados.session.AdosKeyStore;
import ados.logging.Logger;
import ados.settings.SettingsStore;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.core.internal.SdkContext;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.AuthenticatorRegistrationAssertion;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;
import com.qualevik.fidosdklib.R;
import com.qualevik.sdk.authenticator.AuthCallback;
import com.qualevik.sdk.authenticator.AuthenticatorInstance;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class AdosCaptureHandler extends InternalRegistration implements IServerDataAuthenticateCallback {
	
	private Gson gson;
	private SendCaptureDataTask captureTask;
	
	public AdosCaptureHandler() {
		super();
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.disableHtmlEscaping();
		gson = gsonBuilder.create();
	}
	
	/**
	 * Terminates without commit and without event extras; the failure reaches the registration
	 * callback only once the authenticator signals completion.
	 */
	@Override
	protected void failRegistration(final Error error) {
		// Terminate the authenticator and call the callback when complete.
		terminateAuthenticator(null, false, new AuthenticatorInstance.CompletionListener() {
			@Override
			public void onComplete() {
				getCallback().onFailure(error);
			}
		});
	}	
	
	@Override
	protected Bundle buildAuthenticatorBundle() throws Exception {
		Bundle bundle = super.buildAuthenticatorBundle();
		addDekToBundle(bundle);
		return bundle;
	}	
	
	/**
	 * Clears the current authenticator, then terminates the instance with the current AAID's
	 * settings, the commit flag and, when variables is non-null, the event extras for those
	 * variables and the AAID. Returns true once terminate has been called; if any step throws, it
	 * logs, reports UNEXPECTED_ERROR and returns false, and no caller here uses the result.
	 */
	protected boolean terminateAuthenticator(String variables, boolean commit, AuthenticatorInstance.CompletionListener callback) {

		boolean isComplete = false;
		
		try {
			
			setCurrentAuthenticator(null);			
			
			Bundle config = null;
			
			// Only the 1200 success path passes server data; every other caller passes null, so
			// config stays null.
			if (variables != null) {
				config = SettingsStore.getInstance().getEventExtras(variables, getCurrentAuthenticatorModel().getAaid());
			}
			
			getCurrentAuthenticatorInstance().terminate(SettingsStore.getInstance().getSettingsFor(getCurrentAaid(), getRequestContext().extras), commit, config, callback);
			
			isComplete = true;
			
		} catch (Exception e) {
			
			Logger.error("Exception thrown while attempting to terminate ADOS authenticator with AAID: " + getCurrentAuthenticatorModel().getAaid());
			Logger.error(Logger.getStackTrace(e));
			
			Error error = decorateError(Error.UNEXPECTED_ERROR);
			getCallback().onFailure(error);
		}
	    
	    return isComplete;
	}
	
	/**
	 * The same authenticator instance is asked to capture again, with event extras derived from
	 * the server's response; no termination happens, and a throw ends the registration with
	 * UNEXPECTED_ERROR.
	 */
	protected void recaptureUserData(String variables) {
		try {
			Logger.debug("Attempt to recapture user data using ADoS authenticator with AAID: " + getCurrentAuthenticatorModel().getAaid());	
			Bundle config = SettingsStore.getInstance().getEventExtras(variables, getCurrentAuthenticatorModel().getAaid());
			getCurrentAuthenticatorInstance().recapture(SettingsStore.getInstance().getSettingsFor(getCurrentAaid(), getRequestContext().extras), config);
		} catch (Exception e) {
			Logger.error("Exception thrown while attempting to perform recapture with AAID: " + getCurrentAuthenticatorModel().getAaid());
			Logger.error(Logger.getStackTrace(e));
			Error error = decorateError(Error.UNEXPECTED_ERROR);
			getCallback().onFailure(error);
		}
	}	
	
	protected void addDekToBundle(Bundle bundle) throws Exception {
		// The DEK is added under the key "dek" only when the decChain setting has a value;
		// otherwise the bundle is left unchanged.
		if (SettingsStore.getInstance().getValue("com.qualevik.sdk.ados.decChain", null) != null) {
			byte[] dek = AdosKeyStore.getDek();
			bundle.putByteArray("dek", dek);
		}
	}
	
	@Override
	protected AuthCallback getCurrentAuthenticatorInstance() {
		// The cast assumes the current entry's SDK authenticator implements AuthCallback; any
		// other type throws ClassCastException.
		return ((AuthCallback)getCurrentEntry().entry.getAuthenticator().getSdkAuthenticator());
	}
	
	@Override
	public void onMessage(AuthenticatorInstance instance, String message) {
		Logger.debug("Registration complete. ADoS Capture data available.");
		// Finalising and sending run on an AsyncTask, so this returns at once; the message text
		// itself is not used.
		new SendCaptureDataTask().execute();
	}

	@Override
	public void onServerAuthenticateComplete(final String serverData, final short errorCode) {
		
		switch (errorCode) {
		
        case 1200:
            // The ADoS authenticator has completed user verification successfully.
			Logger.debug("ADoS authentication completed successfully.");
			// Terminate the authenticator and call the callback when complete.
			terminateAuthenticator(serverData, true, new AuthenticatorInstance.CompletionListener() {
				@Override
				public void onComplete() {
					startFinaliseTask();
				}
			});					
            break;
            
        case 1501:
        	// The ADoS verify operation has failed with a user auth failure,
        	// so the user data needs to be recaptured.
			Logger.debug("ADoS authentication failed with a user auth failure.");
			Logger.debug("ADoS response: " + serverData);
			recaptureUserData(serverData);
        	break;
        	
        case 1493:
			Logger.error("ADoS authentication failed because the authenticator is locked");
			// Terminate the authenticator and call the callback when complete.
			terminateAuthenticator(null, false, new AuthenticatorInstance.CompletionListener() {
				@Override
				public void onComplete() {
					Error error = decorateError(Error.USER_LOCKOUT);
					getCallback().onFailure(error);
				}
			});
        	break;
        	
        default:
        	// The ADoS authenticator has failed.
			Logger.error("ADoS authentication failed with error code: " + errorCode);
			// Terminate the authenticator and call the callback when complete.
			terminateAuthenticator(null, false, new AuthenticatorInstance.CompletionListener() {
				@Override
				public void onComplete() {

					// Codes outside the 1200 to 1500 range are offset by 10000.
					int errorCodeEx = errorCode;
					// Codes 1200, 1493 and 1501 never reach here. Example: 1100 becomes 11100 and
					// 1600 becomes 11600, while 1400 stays 1400; the message text still shows the
					// unmapped code.
					if (errorCode < 1200 ||
						errorCode > 1500) {
							errorCodeEx += 10000;
					}
					Logger.error("After mapping ADoS authentication failed with error code: " + errorCodeEx);	
					Error error = new Error(errorCodeEx, SdkContext.getInstance().getContext().getString(R.string.ados_server_error, errorCode));
					getCallback().onFailure(decorateError(error));
				}
			});
        	break;
        
		}
		
	}
	
	/**
	 * Finalises the current entry off the main thread, then on the main thread either builds and
	 * sends the capture message or fails the registration.
	 */
	protected class SendCaptureDataTask extends AsyncTask<Void, Void, Error> {
		
		@Override
		protected Error doInBackground(Void... params) {

			try {
				
				// Only the current entry is finalised, against the request's final challenge; any
				// error becomes the task result rather than propagating.
				RegistrationFinaliser finaliser = new KeyRegistrationFinaliser(getRequestContext().finalChallenge);
				
				List entries = new ArrayList<>(1);
				entries.add(getCurrentEntry());
				
				finaliser.finaliseEntries(entries);
				
		    } catch (UafProcessingException e) {
				
				Logger.error("Send capture data task failed. Error: [" + e.getError() + "]");
			
				return e.getError();
				
			} catch(Throwable e) {
				
				Logger.error("Exception thrown during send capture data task.");
				Logger.error(Logger.getStackTrace(e));
	            
				return Error.UNEXPECTED_ERROR;
				
			}
			
			return Error.NO_ERROR;
		}
		
	    /**
	     * Wraps the current entry's registration assertion in a one-element RegistrationResponse
	     * array built from the original request and final challenge. It runs only after
	     * doInBackground has finalised that entry.
	     */
	    protected String buildCaptureMessage() throws Exception {
			
	    	Logger.debug("Create capture data message"); 
	    	
	    	AuthenticatorRegistrationAssertion authenticatorRegistrationAssertion = getCurrentEntry().registrationAssertion;
	    	
	    	RegistrationResponse registrationResponse = RegistrationResponseFactory.create(getRequestContext().getRequest(), getRequestContext().finalChallenge, authenticatorRegistrationAssertion);
	    	
	    	RegistrationResponse[] responseArray = new RegistrationResponse[1];
	    	responseArray[0] = registrationResponse;
	    	
			return gson.toJson(responseArray);
		}

	    @Override
	    protected void onPostExecute(final Error error) {
	    	captureTask = null;
	    	Logger.debug("Send Capture Data post execute");
	    	// Any code other than 0 terminates the authenticator through failRegistration before
	    	// the error is reported.
	    	if (error.getCode() == 0) {
	    		sendCaptureData();
	    	} else {
	    		Logger.error("Send capture data error. Code: " + error.getCode() + ". Message: " + error.getMessage());
	            failRegistration(decorateError(error));
	    	}
	    }		

		
	    /**
	     * This handler is passed as the reply callback, so the server's answer comes back through
	     * onServerAuthenticateComplete; if building the message throws, the authenticator is
	     * terminated and the registration fails.
	     */
	    protected void sendCaptureData() {

        	try {
	    		String message = buildCaptureMessage();
	    		
                Logger.debug("**** CAPTURE DATA MESSAGE ****");
				Logger.debug(message);
	            
                // Pass the capture data message on to the application.
				getRequestContext().callbackDelegate.onServerData(message, AdosCaptureHandler.this);
	    	} catch (Exception e) {
	    		Logger.error("Exception thrown while attempting to create capture data.");
	    		Logger.error(Logger.getStackTrace(e));
				failRegistration(decorateError(Error.UNEXPECTED_ERROR));
	    	}
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	captureTask = null;
	    }  		
	}

}

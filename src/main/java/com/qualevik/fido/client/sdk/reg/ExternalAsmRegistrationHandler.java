/*
 * Registers each AAID of an authenticator set, one at a time, with an external UAF ASM reached
 * through Android activities, and can afterwards deregister what it registered. registerNext
 * builds an ASM register request for the entry at registrationIndex and launches
 * UafAsmRegisterActivity. The result returns through the registration callback registry, a
 * background task finalises that entry from the ASM response, and success advances the index until
 * every AAID is done. onOperationResult starts the reverse walk, deregistering entries that hold a
 * key id, one ASM reply at a time, and it covers only entries up to registrationIndex.
 */
package com.qualevik.fido.client.sdk.reg;

import android.content.Intent;
import android.os.AsyncTask;

import ados.logging.Logger;
import ados.auth.AsmIntentAuthenticator;
import ados.auth.AuthenticatorHolder;
import ados.auth.AuthenticatorSet;
import ados.auth.ItemList;
import ados.auth.OperationHandler;
import ados.auth.RegistrationProtocol;
import ados.auth.RegistrationState;
import ados.tlv.AttestationTag;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IExternalUafRegistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.internal.SdkContext;
import com.qualevik.fido.client.sdk.dereg.DeregistrationCallbackRegistry;
import com.qualevik.fido.client.sdk.dereg.UafAsmDeregisterActivity;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.AsmAuthenticatorInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.DeregisterAsmRequest;
import com.qualevik.fido.client.sdk.model.DeregisterIn;
import com.qualevik.fido.client.sdk.model.RegisterAsmRequest;
import com.qualevik.fido.client.sdk.model.RegisterAsmResponse;
import com.qualevik.fido.client.sdk.model.RegisterIn;
import com.qualevik.fido.client.sdk.model.Version;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.uaf.asm.AsmRequestBuilder;
import com.qualevik.fido.client.sdk.uaf.client.ExternalClientCache;
import com.qualevik.fido.client.sdk.uaf.client.ProtocolVersions;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExternalAsmRegistrationHandler extends AbstractRegistration<AuthenticatorHolder> 
	implements IExternalUafRegistrationCallback, IUafDeregistrationCallback {
	
	private FinaliseRegistrationTask finaliseTask;
	/**
	 * Set by onOperationResult and used by every abort step to report the walk's outcome.
	 */
	private OperationHandler.ResultCallback completionCallback; 
	/**
	 * Next entry to deregister. The abort walks indices 0 through registrationIndex inclusive,
	 * stopping at the last entry.
	 */
	private int abortIndex = 0;
	private int registrationIndex = 0;	
	private Gson gson = new Gson();
	private static final Map<Integer, Integer> attestationPriorities = new HashMap<>(3);
	
	static {
		attestationPriorities.put(Integer.valueOf(AttestationTag.TAG_ATTESTATION_ECDAA.value), Integer.valueOf(1));
		attestationPriorities.put(Integer.valueOf(AttestationTag.TAG_ATTESTATION_BASIC_SURROGATE.value), Integer.valueOf(2));
		attestationPriorities.put(Integer.valueOf(AttestationTag.TAG_ATTESTATION_BASIC_FULL.value), Integer.valueOf(3));
	}	
	
	/**
	 * Picks the listed attestation type with the highest priority value. Example: for ECDAA then
	 * BASIC_FULL it starts with ECDAA (1), and BASIC_FULL (3) beats it and is returned; a
	 * single-element array is returned without any lookup. An empty array throws, which
	 * registerNext reports as UNEXPECTED_ERROR.
	 */
	private short selectAttestationType(AsmAuthenticatorInfo info) {
		
		short used = info.attestationTypes[0];
		
		for (int i = 1; i < info.attestationTypes.length; i++) {
			
            if (attestationPriorities.get(Integer.valueOf(info.attestationTypes[i])) > attestationPriorities.get(Integer.valueOf(used))) {
            	used = info.attestationTypes[i];
            }
		}
		
		return used;
	}
		
	/**
	 * The handler is registered for deregistration replies before the activity launches, so
	 * onUafDeregistrationComplete or onUafDeregistrationFailed receives the outcome; the request
	 * travels as JSON in the intent extras along with the ASM identifier.
	 */
	protected void startDeregistration(DeregisterAsmRequest deregRequest) {
        
		Logger.debug("Send deregistration request message to external UAF ASM: " + getManager().getIdentifier());
		String message = gson.toJson(deregRequest);
		Logger.debug("Deregistration request message: " + message);
		DeregistrationCallbackRegistry.getInstance().register(this);						

		Intent uafIntent = new Intent(SdkContext.getInstance().getContext(), UafAsmDeregisterActivity.class);
		uafIntent.putExtra(UafAsmDeregisterActivity.EXTRA_DEREGISTER_REQUEST, message);
		uafIntent.putExtra(UafAsmDeregisterActivity.EXTRA_UAF_ASM_IDENTIFIER, getManager().getIdentifier());
		// FLAG_ACTIVITY_NEW_TASK lets the activity start from the SDK context, which Android
		// requires when that context is not an Activity.
		uafIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		SdkContext.getInstance().getContext().startActivity(uafIntent);
		
		
	}
	
	
	/**
	 * The handler is registered with RegistrationCallbackRegistry first, so the activity's notify
	 * calls reach onUafRegistrationComplete or onUafRegistrationFailed.
	 */
	protected void startAsmRegistration(RegisterAsmRequest requestObject) {
		
        
		Logger.debug("Send registration request message to external UAF ASM: " + getManager().getIdentifier());
		String message = gson.toJson(requestObject);
		Logger.debug("Registration request message: " + message);
		RegistrationCallbackRegistry.getInstance().register(this);						

		Intent uafIntent = new Intent(SdkContext.getInstance().getContext(), UafAsmRegisterActivity.class);
		uafIntent.putExtra(UafAsmRegisterActivity.EXTRA_REGISTER_REQUEST, message);
		uafIntent.putExtra(UafAsmRegisterActivity.EXTRA_UAF_ASM_IDENTIFIER, getManager().getIdentifier());
		uafIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		SdkContext.getInstance().getContext().startActivity(uafIntent);
		
	}	
	
	/**
	 * Valid only while registrationIndex is below the AAID count; after the last success the index
	 * equals the count.
	 */
	protected String getCurrentAaid() {
		return getAaids()[registrationIndex];
	}

	protected AsmAuthenticatorInfo getAuthenticatorInfo() {
		return ((AsmIntentAuthenticator)getManager()).findInfo(getCurrentAaid());
	}

	protected RegistrationEntry<AuthenticatorHolder> getCurrentRegistration() {
		return getEntries().get(registrationIndex);
	}	
	
	protected Authenticator getAuthenticator() {
		return getCurrentRegistration().entry.getAuthenticator().getAuthenticator();
	}
	
	/**
	 * Deregisters the entry at abortIndex, or skips it when it has no key id. Each step ends
	 * either in abortNext, directly or after the ASM reply, or in completionCallback with an
	 * error.
	 */
	protected void abortRegistrations() {
		try {
			
			RegistrationEntry<AuthenticatorHolder> entry = getEntries().get(abortIndex);
			
			// If the current entry does not contain a key id it has not registered anything so just move ahead to the next one...
			if (entry.keyId == null) {
				abortNext();
			} else {
			
				AsmAuthenticatorInfo authenticatorInfo = ((AsmIntentAuthenticator)getManager()).findInfo(getAaids()[abortIndex]);
				Version version;

				// Take the UAF version from the request message when enabled, otherwise from the authenticator info.
				
				if(!ProtocolVersions.isNegotiationDisabled()) {
					version = ProtocolVersions.negotiate(authenticatorInfo.asmVersions);
				} else {
					version = getRequestContext().getRequest().header.upv;
				}
				
				DeregisterIn deregIn = new DeregisterIn();
				// The raw key id bytes are UAF-encoded for the DeregisterIn message, and the
				// request's appId is sent with them.
				deregIn.keyID = UafMessageUtils.uafEncodeKeyId(entry.keyId);
				deregIn.appID = getRequestContext().appId;
				 
				AsmRequestBuilder builder = AsmRequestBuilder.forDeregistration(authenticatorInfo.authenticatorIndex, version, deregIn);
	
				startDeregistration((DeregisterAsmRequest) builder.build());
			}
			
		} catch (UafProcessingException e) {
			Logger.error("Abort failed. Error: [" + e.getError() + "]");
			completionCallback.onComplete(e.getError());
		} catch (Throwable e) {
			Logger.error("Exception thrown while aborting registration");
			Logger.error(Logger.getStackTrace(e));
			completionCallback.onComplete(Error.UNEXPECTED_ERROR);
		}		
	}	
	
	/**
	 * With registrationIndex 2, entries 0, 1 and 2 are visited; once every AAID has registered,
	 * registrationIndex equals their count and the walk stops at the last entry. Full completion
	 * reports null.
	 */
	protected void abortNext() {
		abortIndex++;
		if (abortIndex <= registrationIndex && abortIndex < getAaids().length) {
			abortRegistrations();
		} else {
			Logger.debug("ASM Abort Completed.");
			completionCallback.onComplete(null);
		}
	}
	
	/**
	 * Builds and sends the register request for the AAID at registrationIndex; any failure before
	 * the activity launches goes straight to the registration callback and stops the sequence.
	 */
	protected void registerNext() {
		
		try {

			AsmAuthenticatorInfo authenticatorInfo = getAuthenticatorInfo();	
			Version version;

			// Take the UAF version from the request message when enabled, otherwise from the authenticator info.
			if(!ProtocolVersions.isNegotiationDisabled()) {
				version = ProtocolVersions.negotiate(authenticatorInfo.asmVersions);
			} else {
				version = getRequestContext().getRequest().header.upv;
			}
			
			// A null version from either source ends the registration with UNSUPPORTED_VERSION
			// before any request is sent.
			if (version == null) {
				throw new UafProcessingException(Error.UNSUPPORTED_VERSION);
			}
			
			RegisterIn reg = new RegisterIn();
			// The appId, username and final challenge come from the stored request state, so
			// startRegistration must have stored it first.
			reg.appID = getRequestContext().appId;
			reg.username = getRequestContext().getRequest().username;
			reg.finalChallenge = getRequestContext().finalChallenge;
			reg.attestationType = selectAttestationType(authenticatorInfo);

			RegisterAsmRequest requestObject = (RegisterAsmRequest) AsmRequestBuilder.forRegistration(authenticatorInfo.authenticatorIndex, version, reg).build();
			startAsmRegistration(requestObject);
			
		} catch (UafProcessingException e) {
			Logger.error("ASM register failed. Error: [" + e.getError() + "]");
			getCallback().onFailure(e.getError());
		} catch (Throwable e) {
			Logger.error("Exception thrown while performing ASM registration");
			Logger.error(Logger.getStackTrace(e));
			getCallback().onFailure(Error.UNEXPECTED_ERROR);
		}
		
	}

	@Override
	public void startRegistration(AuthenticatorSet set, RegistrationState registrationState, RegistrationProtocol.Callback callback) {
		
		super.startRegistration(set, registrationState, callback);
		
		// Only the first AAID is started here; later ones are chained from
		// FinaliseRegistrationTask.onPostExecute.
		registerNext();
	}

	@Override
	public void onOperationResult(final int resultcode, final String message, final OperationHandler.ResultCallback callback) {
		// The walk restarts at entry 0 on every call, and the caller's callback is kept for the
		// end of the walk; resultcode and message are not used.
		abortIndex = 0;
		completionCallback = callback;
		abortRegistrations();
	}	
	
	@Override
	public void onUafDeregistrationComplete() {
		Logger.debug("ASM Deregistration succeeded.");
		abortNext();
	}
	
	@Override
	public void onUafDeregistrationFailed(int reason, String message) {
		Logger.error("UAF deregistration on external UAF ASMs failed. Code: " + reason + ", Message: " + message);
		// One failed deregistration ends the walk, and later entries are not attempted.
		completionCallback.onComplete(new Error(reason, message));	
	}	
	
	@Override
	public void onUafRegistrationComplete(final String message) {
		Logger.debug("UAF registration with external UAF ASM succeeded.");
		// The raw ASM response is cached under the ASM identifier before it is parsed and
		// finalised.
		ExternalClientCache.getInstance().putResponse(getManager().getIdentifier(), message);
		new FinaliseRegistrationTask(message).execute();
	}
	
	@Override
	public void onUafRegistrationFailed(final Error error) {
		Logger.error("ASM registration failed. AAID: " + getCurrentAaid() + ", Error: [" + error + "]");
		// No further AAIDs are attempted after a failure; wrapError attaches the current
		// authenticator to the error.
		getCallback().onFailure(wrapError(error));
	}	

	protected Error wrapError(Error error) {
		return new Error(error, getAuthenticator());
	}	
	
	/**
	 * Finalises the current registration with the ASM response in the background.
	 */
	protected class FinaliseRegistrationTask extends AsyncTask<Void, Void, Error> {
		
		private String responseJson;
		
		FinaliseRegistrationTask(final String responseJson) {
			this.responseJson = responseJson;
		}
		
		@Override
		protected Error doInBackground(Void... params) {

			try {

				finaliseRegistration();
				
		    } catch (UafProcessingException e) {
				
				Logger.error("Finalise registration failed. Error: [" + e.getError() + "]");
				return e.getError();
				
			} catch(Throwable e) {
				
				Logger.error("Exception thrown during finalise registration.");
				Logger.error(Logger.getStackTrace(e));
	            
				return Error.UNEXPECTED_ERROR;
				
			}
			
			return Error.NO_ERROR;
		}
		
		protected void finaliseRegistration() throws Exception {

			// The ASM reply is parsed into RegisterAsmResponse and used to finalise only the
			// current entry.
			RegisterAsmResponse asmResponse = gson.fromJson(responseJson, RegisterAsmResponse.class);
			
			RegistrationFinaliser finaliser = new AsmRegistrationFinaliser(asmResponse);
			
			List entries = new ArrayList<>(1);
			entries.add(getCurrentRegistration());
			
			finaliser.finaliseEntries(entries);
		}

	    @Override
	    protected void onPostExecute(final Error error) {
	    	finaliseTask = null;
	    	Logger.debug("Finalise Registration post execute");
	    	if (error.getCode() == 0) {
	            // Example: with 2 AAIDs, finishing index 0 starts index 1, and finishing index 1
	            // makes the index 2, so onSuccess reports every entry under the request id.
	            registrationIndex++;
	            if (registrationIndex < getAaids().length) {
                    registerNext();
                } else {
                    getCallback().onSuccess(getRequestContext().requestId, new ItemList<>(getEntries()));
                }
	    	} else {
	    		// registrationIndex has not advanced, so getCurrentAaid names the AAID that failed.
	    		Logger.error("Finalise registration error. AAID: " + getCurrentAaid() + "Error: [" + error + "]");
                getCallback().onFailure( wrapError(error));
	    	}
	    }

	    @Override
	    protected void onCancelled() {
	    	// Cancellation only clears the field; neither callback is invoked.
	    	finaliseTask = null;
	    }
	}	
	
}

/*
 * Authenticates by handing the session's requests to an external UAF client and then finalizing
 * its JSON reply. authenticate lets the base class set up first, then builds one outgoing request
 * per session item with a negotiated version, encoded extensions and a filtered policy. It sends
 * them to UafClientAuthenticateActivity and registers this instance with
 * ExternalUafCallbackRegistry before launching. A completed reply is cached under the client id
 * and parsed on an AsyncTask, which runs ExternalResponseProcessor over the records and reconciles
 * the session's shared final challenge. The listener then gets either completion or a failure.
 */
package com.qualevik.fido.client.sdk.auth;

import android.content.Intent;
import android.os.AsyncTask;

import ados.auth.AuthenticationProtocol;
import ados.auth.AuthenticationRequestData;
import ados.auth.AuthenticatorHolder;
import ados.auth.AuthenticatorSet;
import ados.auth.ClientDiscoveryProtocol;
import ados.auth.ItemList;
import ados.settings.ExtensionProcessor;
import ados.logging.Logger;
import ados.policy.PolicyFilter;
import ados.store.AuthenticatorStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IExternalUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.core.internal.SdkContext;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.AuthenticationResponse;
import com.qualevik.fido.client.sdk.uaf.client.ExternalClientCache;
import com.qualevik.fido.client.sdk.uaf.client.ProtocolVersions;

import java.security.SignatureException;

public class ExternalUafAuthenticator extends BaseUafAuthenticator<AuthenticatorHolder> implements IExternalUafAuthenticationCallback {

	/**
	 * Cleared in the finalize task's onPostExecute and onCancelled.
	 */
	protected ExternalFinalizeTask pendingTask;
	private Gson messageConverter;

	public ExternalUafAuthenticator() {
		super();
		final GsonBuilder builder = new GsonBuilder();
		// Characters such as <, > and = in the outgoing JSON stay literal instead of being written
		// as unicode escapes, which Gson does by default.
		builder.disableHtmlEscaping();
		this.messageConverter = builder.create();
	}

	/**
	 * Serializes the requests as one JSON array and passes it in the intent extras together with
	 * the client id. FLAG_ACTIVITY_NEW_TASK lets the launch work even when the SDK context is not
	 * an Activity.
	 */
	protected void sendAuthenticationRequest(AuthenticationRequest[] authenticationRequests) {
		Logger.debug("Send authentication request message to external UAF client: " + getManager().getClientId());
		String message = messageConverter.toJson(authenticationRequests);
		Logger.debug("Authentication request message: " + message);

		ExternalUafCallbackRegistry.getInstance().register(this);

		final Intent intent = new Intent(SdkContext.getInstance().getContext(), UafClientAuthenticateActivity.class);
		intent.putExtra(UafClientAuthenticateActivity.EXTRA_AUTHENTICATION_REQUEST, message);
		intent.putExtra(UafClientAuthenticateActivity.EXTRA_UAF_CLIENT_IDENTIFIER, getManager().getClientId());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		SdkContext.getInstance().getContext().startActivity(intent);
	}

	/**
	 * The reply is parsed off the main thread, and the outcome is delivered in onPostExecute on
	 * the UI thread.
	 */
	protected void finalizeAuthentication(String authenticationResponses) {
		new ExternalFinalizeTask(authenticationResponses).execute();
	}

	/**
	 * Builds one request per session item, in the same order. The header object is the session
	 * item's own, not a copy, so the upv and exts assignments below also change the session's
	 * header.
	 */
	protected AuthenticationRequest[] buildAuthenticationRequests(){

		AuthenticationRequest[] srcReqs = getSession().items;
		final AuthenticationRequest[] externalRequests = new AuthenticationRequest[srcReqs.length];

		for(int i = 0; i < srcReqs.length; i++) {
			final AuthenticationRequest request = new AuthenticationRequest();
			request.header = srcReqs[i].header;
			// Unless negotiation is disabled, the version comes from the manager's discovery data,
			// so the manager must be a ClientDiscoveryProtocol. A null result aborts with
			// UNSUPPORTED_VERSION, which startAuthentication catches and reports as
			// UNEXPECTED_ERROR.
			if (!ProtocolVersions.isNegotiationDisabled()) {
				request.header.upv = ProtocolVersions.negotiate(((ClientDiscoveryProtocol) getManager()).getDiscoveryData());
				if(request.header.upv == null) {
					throw new UafProcessingException(Error.UNSUPPORTED_VERSION);
				}
			}
			request.header.exts = ExtensionProcessor.getInstance().encode(srcReqs[i].header.exts);
			request.challenge = srcReqs[i].challenge;

			// The transaction is forwarded only when the authenticator set has a selected AAID.
			if (getAuthenticatorSet().getSelectedAaid() != null) {
				request.transaction = srcReqs[i].transaction;
			}

			// The policy is narrowed by PolicyFilter using the authenticator set and the session's
			// retry count.
			request.policy = PolicyFilter.filter(srcReqs[i].policy, getAuthenticatorSet(), getSession().retryCount);
			externalRequests[i] = request;
		}
		return externalRequests;
	}

	/**
	 * Any exception while building or sending, including the version abort and a failed cast, is
	 * logged and reported as UNEXPECTED_ERROR.
	 */
	protected void startAuthentication() {
		try{
			AuthenticationRequest[] authRequests = buildAuthenticationRequests();
			sendAuthenticationRequest(authRequests);
		} catch (Exception ex) {
			Logger.error("Exception thrown while attempting to perform authentication: " + getAuthenticatorSet().toString());
            Logger.error(Logger.getStackTrace(ex));
			getListener().onAuthenticationFailed(annotateError(Error.UNEXPECTED_ERROR));
		}
	}

	@Override
    public void authenticate(AuthenticatorSet authContext, AuthenticationRequestData authRequest, AuthenticationProtocol.AuthenticationCallback callback) {
		// Base setup must come first, because building the requests reads the session and
		// authenticator set.
		super.authenticate(authContext, authRequest, callback);
		startAuthentication();
    }

	@Override
	public void onUafAuthenticationComplete(String authenticationResponse) {
		Logger.debug("UAF authentication on external UAF client succeeded.");
		// The raw reply is cached under the client id before it is finalized.
		ExternalClientCache.getInstance().putResponse(getManager().getClientId(), authenticationResponse);
		finalizeAuthentication(authenticationResponse);
	}

	@Override
	public void onUafAuthenticationFailed(Error error) {
		Logger.error("UAF authentication on external UAF client failed. Code: " + error.getCode() + ", Message: " + error.getMessage());
		getListener().onAuthenticationFailed(annotateError(error));
	}

	/**
	 * With exactly one AAID, the error is wrapped with that authenticator's store entry. With zero
	 * or several AAIDs it is returned unchanged, since no single authenticator applies.
	 */
	protected Error annotateError(Error error) {
		if (getAaids().length == 1) {
			return new Error(error, AuthenticatorStore.getInstance().getAuthenticator(getAaids()[0]));
		} else {
			return error;
		}
	}

	/*
	 * Processes the response returned by the external UAF client and keeps track of its final challenge.
	 */
	protected class ExternalFinalizeTask extends AsyncTask<Void, Void, Error> {

		private String responseJson;

		ExternalFinalizeTask(String responseJson) {
			this.responseJson = responseJson;
		}

		/**
		 * Maps the outcome to an Error. Success gives NO_ERROR, a UafProcessingException gives its
		 * own error, a SignatureException gives USER_NOT_RESPONSIVE, and anything else, such as
		 * malformed JSON, gives UNEXPECTED_ERROR.
		 */
		@Override
		protected Error doInBackground(Void... params) {
			Error error;
			try {
				processResponses();
				error = Error.NO_ERROR;
			} catch (UafProcessingException e) {
				Logger.error("Finalise authentication failed. Error: [" + e.getError() + "]");
                error = e.getError();
            } catch (SignatureException e) {
                Logger.error("Authentication signature exception.");
                Logger.error(Logger.getStackTrace(e));
				error = Error.USER_NOT_RESPONSIVE;
			} catch (Throwable e) {
				Logger.error("Exception thrown during finalise authentication.");
				Logger.error(Logger.getStackTrace(e));
				error = Error.UNEXPECTED_ERROR;
			}
			return error;
		}

		/**
		 * Only the first parsed response is used. An empty array throws here and ends as
		 * UNEXPECTED_ERROR.
		 */
		protected void processResponses() throws Exception{
			AuthenticationResponse[] authenticationResponses = messageConverter.fromJson(responseJson, AuthenticationResponse[].class);

			ExternalResponseProcessor processor = new ExternalResponseProcessor(authenticationResponses[0], getSession().keySelector);
			processor.executeRequests(getRecords());

			// The session keeps one final challenge. If the reply's fcParams differ from it and it
			// is already fixed, the result is PROTOCOL_ERROR; otherwise the reply's value is
			// adopted and fixed. Example: with session "A" not fixed, reply "B" sets "B" as fixed,
			// and a later reply "C" then fails.
			if (!getSession().finalChallenge.equals(authenticationResponses[0].fcParams)) {
				if (getSession().challengeFixed) {
					Logger.error("External clients returned different final challenges. FC1: " + getSession().finalChallenge + ", FC2: " + authenticationResponses[0].fcParams);
					Logger.debug("External clients use different fcParams");
					throw new UafProcessingException(Error.PROTOCOL_ERROR);
				} else {
					getSession().finalChallenge = authenticationResponses[0].fcParams;
					getSession().challengeFixed = true;
				}
			}
		}

		@Override
		protected void onPostExecute(Error error) {
			pendingTask = null;
			Logger.debug("Finalise Authentication post execute");
			// Code 0 is success. The records go to the listener as an ItemList under the session's
			// request id.
			if(error.getCode() == 0) {
				getListener().onAuthenticationComplete(getSession().requestId, new ItemList<>(getRecords()));
			} else {
				Logger.error("Finalise authentication error. Code: " + error.getCode() + ". Message: " + error.getMessage());
				getListener().onAuthenticationFailed(annotateError(error));
			}
		}

		@Override
		protected void onCancelled() {
			pendingTask = null;
		}
	}
}

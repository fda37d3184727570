/*
 * Runs a UAF registration through another app's UAF client on the device. startRegistration sets
 * up the base state, builds one client request per server request and sends the JSON to
 * UafClientRegisterActivity in an Intent. It first registers this object in
 * RegistrationCallbackRegistry, so the outcome comes back through onUafRegistrationComplete or
 * onUafRegistrationFailed. A successful response is cached per client ID and parsed on a
 * background ExternalFinaliseTask, which fills the entries and sets the finalised flag before
 * reporting success or a decorated error to the base callback. If the operation is aborted through
 * onOperationResult after finalisation, a deregistration request for the same entries goes to the
 * external client, and its outcome is passed to the stored result callback.
 */
package com.qualevik.fido.client.sdk.reg;

import android.content.Intent;
import android.os.AsyncTask;

import ados.auth.AuthenticatorHolder;
import ados.auth.AuthenticatorSet;
import ados.auth.ClientDiscoveryProtocol;
import ados.auth.ItemList;
import ados.auth.OperationHandler;
import ados.auth.RegistrationProtocol;
import ados.auth.RegistrationState;
import ados.logging.Logger;
import ados.store.AuthenticatorStore;
import ados.policy.PolicyBuilder;
import ados.settings.ExtensionProcessor;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IExternalUafRegistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.internal.SdkContext;
import com.qualevik.fido.client.sdk.dereg.DeregistrationCallbackRegistry;
import com.qualevik.fido.client.sdk.dereg.UafClientDeregisterActivity;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.DeregisterAuthenticator;
import com.qualevik.fido.client.sdk.model.DeregistrationRequest;
import com.qualevik.fido.client.sdk.model.Operation;
import com.qualevik.fido.client.sdk.model.OperationHeader;
import com.qualevik.fido.client.sdk.model.RegistrationRequest;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.uaf.client.ExternalClientCache;
import com.qualevik.fido.client.sdk.uaf.client.ProtocolVersions;

import java.util.ArrayList;
import java.util.List;

/**
 * Works on generic AuthenticatorHolder entries. The same instance serves as both the registration
 * and the deregistration callback, so it registers itself in both callback registries before each
 * activity start.
 */
public class ExternalRegistration
        extends AbstractRegistration<AuthenticatorHolder>
        implements IExternalUafRegistrationCallback, IUafDeregistrationCallback {

    /**
     * Set back to null when the finalise task completes or is cancelled.
     */
    protected ExternalFinaliseTask finaliseTask;

    /**
     * Result callback kept by onOperationResult, so the asynchronous deregistration outcome can be
     * reported to it later from onUafDeregistrationComplete or onUafDeregistrationFailed.
     */
    private OperationHandler.ResultCallback operationCallback;
    /**
     * Set on the background thread once the external response has been processed into the entries.
     * It decides whether an abort needs a deregistration round trip to the external client.
     */
    private boolean finalised = false;
    private com.google.gson.Gson gson;

    public ExternalRegistration() {

        com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
        builder.disableHtmlEscaping();
        gson = builder.create();
    }

    /**
     * If building or sending the requests throws, the failure goes to the base callback as
     * UNEXPECTED_ERROR. The error is decorated with the authenticator when exactly one AAID is
     * involved.
     */
    private void beginRegistration() {

        try {
            sendRegistrationRequest(buildRegistrationRequests());

        } catch (Exception e) {
            Logger.error("Exception thrown while attempting to perform registration: " + getAuthenticatorSet().toString());
            Logger.error(Logger.getStackTrace(e));
            getCallback().onResult(decorateError(Error.UNEXPECTED_ERROR));
        }
    }

    /**
     * Registering this instance before the activity starts lets the activity deliver its result to
     * onUafDeregistrationComplete or onUafDeregistrationFailed. The client ID is sent as a
     * one-element array here, unlike the single-string extra used for registration.
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the SDK context rather
     * than from an Activity.
     */
    protected void sendDeregistrationRequest(List<DeregisterAuthenticator> authenticators) {

        String deregistrationRequest = buildDeregistrationRequest(authenticators);

        Logger.debug("Send deregistration request message to external UAF client with ID: " + getManager().getClientId());
        Logger.debug("Deregistration request message: " + deregistrationRequest);

        DeregistrationCallbackRegistry.getInstance().register(this);
        Intent uafIntent = new Intent(SdkContext.getInstance().getContext(), UafClientDeregisterActivity.class);
        uafIntent.putExtra(UafClientDeregisterActivity.EXTRA_DEREGISTRATION_REQUEST, deregistrationRequest);
        String[] clientIds = { getManager().getClientId() };
        uafIntent.putExtra(UafClientDeregisterActivity.EXTRA_UAF_CLIENT_IDENTIFIERS, clientIds);
        uafIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SdkContext.getInstance().getContext().startActivity(uafIntent);
    }

    /**
     * All requests are serialised into one JSON array string and passed as a single Intent extra
     * along with the client ID, so the external client receives them in one call.
     */
    protected void sendRegistrationRequest(RegistrationRequest[] requests) {

        Logger.debug("Send registration request message to external UAF client: " + getManager().getClientId());

        String uafRequest = gson.toJson(requests);

        Logger.debug("Registration request message: " + uafRequest);

        RegistrationCallbackRegistry.getInstance().register(this);
        Intent uafIntent = new Intent(SdkContext.getInstance().getContext(), UafClientRegisterActivity.class);
        uafIntent.putExtra(UafClientRegisterActivity.EXTRA_REGISTRATION_REQUEST, uafRequest);
        uafIntent.putExtra(UafClientRegisterActivity.EXTRA_UAF_CLIENT_IDENTIFIER, getManager().getClientId());
        uafIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SdkContext.getInstance().getContext().startActivity(uafIntent);
    }

    /**
     * Copies appID and serverData from the original server request and wraps a single Dereg
     * request in a one-element array, the same array shape used for registration. When negotiation
     * is enabled, the version comes from the manager's discovery data, which requires the manager
     * to be a ClientDiscoveryProtocol.
     */
    protected String buildDeregistrationRequest(List<DeregisterAuthenticator> authenticators) {

        DeregistrationRequest request = new DeregistrationRequest();
        RegistrationRequest serverRequest = getRequestContext().getRequest();

        OperationHeader header = new OperationHeader();
        request.header = header;
        request.header.appID = serverRequest.header.appID;
        request.header.serverData = serverRequest.header.serverData;
        if (ProtocolVersions.isNegotiationDisabled()) {
            request.header.upv = serverRequest.header.upv;
        } else {
            request.header.upv = ProtocolVersions.negotiate(((ClientDiscoveryProtocol)getManager()).getDiscoveryData());
        }
        request.header.op = Operation.Dereg;
        request.authenticators = authenticators.toArray(new DeregisterAuthenticator[authenticators.size()]);

        DeregistrationRequest[] requests = new DeregistrationRequest[1];
        requests[0] = request;

        return gson.toJson(requests);
    }

    /**
     * Parsing runs on an AsyncTask, so onUafRegistrationComplete returns without waiting. The
     * result arrives on the main thread in onPostExecute.
     */
    protected void startFinaliseTask(String uafResponse) {

        new ExternalFinaliseTask(uafResponse).execute();
    }

    /**
     * Pairs each entry's AAID with its keyId encoded by UafMessageUtils, keeping entry order. An
     * empty entry list gives an empty authenticators array.
     */
    protected List<DeregisterAuthenticator> buildDeregisterAuthenticators() {

        List<DeregisterAuthenticator> deregisterAuthenticators = new ArrayList<>();

        for (RegistrationEntry<AuthenticatorHolder> entry : getEntries()) {

            DeregisterAuthenticator authenticator = new DeregisterAuthenticator();

            authenticator.aaid = entry.entry.getAuthenticator().getAuthenticator().getAaid();
            authenticator.keyID = UafMessageUtils.uafEncodeKeyId(entry.keyId);

            deregisterAuthenticators.add(authenticator);
        }

        return deregisterAuthenticators;
    }

    /**
     * Builds one client request for each server request, in the same order. The header object is
     * shared with the server request rather than copied, so setting upv and exts here also changes
     * the stored server request's header. Every request gets the same policy built from the
     * authenticator set. If negotiation yields no version, UNSUPPORTED_VERSION is thrown and no
     * Intent is sent.
     */
    protected RegistrationRequest[] buildRegistrationRequests() {

        RegistrationRequest[] serverRequests = getRequestContext().items;

        RegistrationRequest[] clientReqs = new RegistrationRequest[serverRequests.length];
        for (int i=0; i<serverRequests.length; i++) {

            RegistrationRequest clientReq = new RegistrationRequest();
            clientReq.header = serverRequests[i].header;
            if (!ProtocolVersions.isNegotiationDisabled()) {
                clientReq.header.upv = ProtocolVersions.negotiate(((ClientDiscoveryProtocol)getManager()).getDiscoveryData());
                if (clientReq.header.upv == null) {
                    throw new UafProcessingException(Error.UNSUPPORTED_VERSION);
                }
            }
            clientReq.header.exts = ExtensionProcessor.getInstance()
                    .encode(serverRequests[i].header.exts);
            clientReq.challenge = serverRequests[i].challenge;
            clientReq.username = serverRequests[i].username;
            clientReq.policy = PolicyBuilder.createPolicy(getAuthenticatorSet());

            clientReqs[i] = clientReq;
        }

        return clientReqs;
    }

    @Override
    public void startRegistration(AuthenticatorSet authenticatorSet,
                                  RegistrationState registrationState,
                                  RegistrationProtocol.Callback callback) {

        // The base call runs first, because beginRegistration reads the authenticator set, request
        // context and callback through the base accessors.
        super.startRegistration(authenticatorSet, registrationState, callback);

        beginRegistration();
    }

    /**
     * operationStatus and message are ignored. Before the response has been processed, the
     * callback completes at once with null. After that, the callback is held until the external
     * deregistration reports back, or it completes with UNEXPECTED_ERROR if the request cannot be
     * sent.
     */
    @Override
    public void onOperationResult(int operationStatus, String message,
                                  OperationHandler.ResultCallback resultCallback) {

        if (finalised) {
            operationCallback = resultCallback;

            try {
                sendDeregistrationRequest(buildDeregisterAuthenticators());
            } catch (Exception e) {
                Logger.error("Failed to abort registration with client: " + e.getMessage());
                Logger.error(Logger.getStackTrace(e));
                resultCallback.onComplete(Error.UNEXPECTED_ERROR);
            }
        } else {
            resultCallback.onComplete(null);
        }
    }

    /**
     * Passes success to the callback kept in onOperationResult.
     */
    @Override
    public void onUafDeregistrationComplete() {
        operationCallback.onComplete(null);
    }

    @Override
    public void onUafDeregistrationFailed(int errorCode, String errorMessage) {
        Logger.error("UAF deregistration on external UAF clients failed. Code: " + errorCode + ", Message: " + errorMessage);

        // The external client's code and message are wrapped in a new Error for the held callback.
        operationCallback.onComplete(new Error(errorCode, errorMessage));
    }

    @Override
    public void onUafRegistrationComplete(String uafResponse) {
        Logger.debug("UAF registration on external UAF client succeeded.");

        // The raw response JSON is cached under the client ID before finalising, so it is stored
        // even if parsing then fails.
        ExternalClientCache.getInstance().putResponse(getManager().getClientId(), uafResponse);

        startFinaliseTask(uafResponse);
    }

    /**
     * A failure reported by the external client is passed on without finalising, so finalised
     * stays false and a later abort completes without deregistering.
     */
    @Override
    public void onUafRegistrationFailed(Error error) {
        Logger.error("UAF registration on external UAF client failed. Code: " + error.getCode() + ", Message: " + error.getMessage());

        getCallback().onResult(decorateError(error));
    }

    /**
     * Attaches the authenticator from AuthenticatorStore only when exactly one AAID was requested.
     * With zero or several AAIDs the error is returned unchanged, because no single authenticator
     * can be named.
     */
    protected Error decorateError(Error error) {

        Error newError = error;

        if (getAaids().length == 1) {
            newError = new Error(error, AuthenticatorStore.getInstance().getAuthenticator(getAaids()[0]));
        }

        return newError;
    }

    /**
     * doInBackground turns every outcome into an Error, so onPostExecute on the main thread always
     * receives a value. That value is NO_ERROR, the error carried by a UafProcessingException, or
     * UNEXPECTED_ERROR for any other Throwable.
     */
    protected class ExternalFinaliseTask extends AsyncTask<Void, Void, Error> {

        private String responseJson;

        ExternalFinaliseTask(String json) {
            responseJson = json;
        }

        @Override
        protected com.qualevik.fido.client.sdk.core.Error doInBackground(Void... params) {
            com.qualevik.fido.client.sdk.core.Error error;
            try {
                processResponses();

                error = Error.NO_ERROR;
            } catch (UafProcessingException e) {
                Logger.error("Finalise registration failed. Error: [" + e.getError() + "]");
                error = e.getError();
            } catch (Throwable t) {
                Logger.error("Exception thrown during finalise registration.");
                Logger.error(Logger.getStackTrace(t));
                error = Error.UNEXPECTED_ERROR;
            }
            return error;
        }

        protected void processResponses() throws Exception {

            // Only the first parsed response is used. A null JSON result or an empty array throws
            // while indexing, and that is reported as UNEXPECTED_ERROR.
            RegistrationResponse[] responses = gson.fromJson(responseJson,
                    RegistrationResponse[].class);

            RegistrationResponseHandler handler = new RegistrationResponseHandler(responses[0]);
            handler.process(getEntries());

            // finalised is set before the challenge check, so even when the check throws
            // PROTOCOL_ERROR, a later abort still deregisters the entries.
            finalised = true;

            // A differing final challenge is accepted once; a second one is a protocol error.
            if (!getRequestContext().finalChallenge.equals(responses[0].fcParams)) {
                if (getRequestContext().challengeFixed) {
                    Logger.error("External clients returned different final challenges. FC1: " + getRequestContext().finalChallenge + ", FC2: " + responses[0].fcParams);
                    Logger.debug("External clients use different fcParams");
                    throw new UafProcessingException(Error.PROTOCOL_ERROR);
                }
                // Later readers of finalChallenge in the shared context get the fcParams the
                // external client reported instead of the value computed before.
                getRequestContext().finalChallenge = responses[0].fcParams;
                getRequestContext().challengeFixed = true;
            }
        }

        @Override
        protected void onPostExecute(final Error error) {
            finaliseTask = null;
            Logger.debug("Finalise Registration post execute");

            // Only code 0 counts as success. On success, the request ID and every entry are
            // reported together.
            if (error.getCode() == 0) {
                getCallback().onSuccess(
                        getRequestContext().requestId,
                        new ItemList<>(getEntries())
                );
            } else {
                Logger.error("Finalise registration error. Code: " + error.getCode() + ". Message: " + error.getMessage());
                getCallback().onResult(decorateError(error));
            }
        }

        @Override
        protected void onCancelled() {
            // Only the reference is cleared. No callback is invoked on cancellation.
            finaliseTask = null;
        }
    }
}

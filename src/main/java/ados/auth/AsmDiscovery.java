/*
 * Finds the UAF 1.0 ASMs among the given candidate packages by sending a GetInfo intent to one
 * package at a time and waiting for its reply before moving on. onReady starts the chain on a
 * background AsyncTask. Each reply enters through onReply, where processResponse registers that
 * ASM and its authenticators and advances currentIndex, and sendNextRequest then queries the next
 * package or ends the run. The fields currentIndex, started and completed carry the loop's state
 * between replies. The end of the run, whether normal or failed, is reported through
 * callback.onError under discovery id 2.
 */
package ados.auth;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.model.AsmAuthenticatorInfo;
import com.qualevik.fido.client.sdk.model.AsmRequest;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.GetInfoAsmResponse;
import com.qualevik.fido.client.sdk.model.Version;

import ados.logging.Logger;
import ados.store.AuthenticatorStore;

/**
 * Handles UAF 1.0 compatible ASM discovery logic.
 */

public class AsmDiscovery implements ClientCallbacks {

    /**
     * Position in candidates of the package whose reply is awaited. It only moves forward, one
     * step per processed reply.
     */
    private int currentIndex = 0;
    /**
     * True while a discovery run is in progress. processResponse and sendNextRequest do nothing
     * while it is false. It is cleared when the run ends, fails or its task is cancelled.
     */
    private boolean started = false;
    /**
     * Set once every candidate has answered or there were none, and never reset. A later restart
     * therefore ends at once instead of querying again.
     */
    private Boolean completed = false;
    private com.qualevik.fido.client.sdk.uaf.UafIntentSender sender;
    private ErrorCallback callback;
    private ResolveInfo[] candidates;
    /**
     * Maps an AAID to a mid. A null result means the AAID is not tied to any particular client.
     */
    private MidStore aaidResolver = new SharedMidStore();
    com.google.gson.Gson jsonParser = new com.google.gson.Gson();


    public AsmDiscovery(ResolveInfo[] candidates) {
        this.candidates = candidates;
    }


    /**
     * The error argument is not consulted. A null message simply counts as "no authenticators" for
     * the current candidate, and the loop still advances.
     */
    @Override
    public void onReply(String message, Error error) {
        processResponse(message);
        sendNextRequest();
    }


    @Override
    public int getDiscoveryId() {
        return 2;
    }


    /**
     * The sender and callback are replaced on every call. The task is only launched when no run is
     * active, so a call during a run just changes the sender used for the next request.
     */
    @Override
    public void onReady(com.qualevik.fido.client.sdk.uaf.UafIntentSender sender, ErrorCallback callback) {
        this.sender = sender;
        this.callback = callback;

        if (!started) {
            started = true;
            new AsmDiscoveryTask().execute();
        }
    }


    /**
     * Process the ASM response.
     * @param message - the ASM response message.
     */
    protected void processResponse(String message) {
        // Handles the reply of candidates[currentIndex]. This relies on replies arriving in the
        // same order the requests were sent.
        if (started) {
            if(message != null) {
                GetInfoAsmResponse response = jsonParser.fromJson(message, GetInfoAsmResponse.class);
                AsmAuthenticatorInfo[] asmAuthenticators = response.responseData.Authenticators;
                // Ties the reported authenticators to the package that answered. The registry keys
                // it by client id, so a later source with the same id replaces it.
                AsmIntentAuthenticator intentAuthenticator = new AsmIntentAuthenticator(asmAuthenticators, candidates[currentIndex]);
                AuthenticatorRegistry.getInstance().register(intentAuthenticator);

                for (AsmAuthenticatorInfo asmAuthenticator : asmAuthenticators) {
                    Authenticator authenticator = new Authenticator(asmAuthenticator);
                    AuthenticatorHolder holder = new AuthenticatorHolder(authenticator);
                    AuthenticatorEntry item = new AuthenticatorEntry<>(intentAuthenticator, holder);
                    intentAuthenticator.addEntry(item);
                    String mid = aaidResolver.getMid(asmAuthenticator.aaid);
                    // The first source to report an AAID keeps it in the store, and later
                    // duplicates are only kept inside their own AsmIntentAuthenticator.
                    if (AuthenticatorStore.getInstance().getEntry(asmAuthenticator.aaid) == null) {
                        // An AAID with a recorded mid is stored only if this ASM's client id
                        // contains that mid as a substring. ClientDiscovery uses exact equality
                        // for the same check instead.
                        if (mid == null || intentAuthenticator.getClientId().contains(mid)) {
                            Logger.debug("Add ASM Authenticator to registry: " + asmAuthenticator.aaid);
                            AuthenticatorStore.getInstance().add(item);
                        }
                    }
                }

                com.qualevik.fido.client.sdk.uaf.client.DiscoveryTracker.onResult(currentIndex, asmAuthenticators);
            } else {
                com.qualevik.fido.client.sdk.uaf.client.DiscoveryTracker.onResult(currentIndex, null);
            }

            // With 3 candidates, replies move the index 0→1, 1→2 and 2→3. At 3 the tracker gets
            // onComplete and completed is set, so the following sendNextRequest ends the run.
            currentIndex++;
            if (currentIndex < candidates.length) {
                com.qualevik.fido.client.sdk.uaf.client.DiscoveryTracker.onNext(currentIndex);
            } else {
                com.qualevik.fido.client.sdk.uaf.client.DiscoveryTracker.onComplete();
                completed = true;
            }
        }
    }


    /**
     * Trigger the next ASM request.
     */
    protected void sendNextRequest() {
        // Either sends the next GetInfo and returns to wait for onReply, or finishes the run. It
        // is the only place where started is cleared, apart from task cancellation.
        if (started) {
            try {
                // When completed, the try block skips straight to the normal end below.
                if (completed) {
                } else {
                    com.qualevik.fido.client.sdk.uaf.client.DiscoveryTracker.onStart();
                    // Every request asks for the version 1.0 ASM interface with a GetInfo request.
                    Version version = new Version(1, 0);
                    Intent intent = com.qualevik.fido.client.sdk.uaf.asm.AsmIntentBuilder.forVersion(version).build();
                    if ((candidates != null) && (candidates.length > 0)) {
                        AsmRequest.Type requestType = AsmRequest.Type.GetInfo;
                        com.qualevik.fido.client.sdk.uaf.client.DiscoveryTracker.onRequest(intent, requestType);
                        com.qualevik.fido.client.sdk.uaf.client.DiscoveryTracker.onTarget(candidates[currentIndex]);
                        // Returns with started still set; the reply comes back through onReply.
                        sender.sendUafAsmIntent(requestType, intent, candidates[currentIndex]);
                        return;
                    } else {
                        Logger.debug("No acceptable FIDO ASMs found on the device");
                        com.qualevik.fido.client.sdk.uaf.client.DiscoveryTracker.onComplete();
                        completed = true;
                    }
                }

                // A normal end is also reported through onError, but with a null message and a
                // null throwable. A failed end carries the text and exception shown below.
                started = false;
                callback.onError(getDiscoveryId(), null, null);
            } catch (Throwable e) {
                started = false;
                callback.onError(getDiscoveryId(), "Failed to retrieve available authenticators", e);
            }
        }
    }


    /**
     * Runs only the first request, off the main thread. Later requests are sent from whatever
     * thread delivers onReply.
     */
    private class AsmDiscoveryTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            sendNextRequest();
            return null;
        }

        @Override
        protected void onCancelled() {
            started = false;
        }
    }
}

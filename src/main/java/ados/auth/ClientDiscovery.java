/*
 * Discovers FIDO UAF clients among the given candidate packages by sending a Discover intent to
 * one package at a time and waiting for each reply before sending the next. onReady launches the
 * first request on a background AsyncTask. Each reply comes back through onReply, where
 * processDiscovery parses it, registers a ClientDiscoveryProtocol with its authenticators and
 * advances currentIndex. sendNextRequest then queries the next package or ends the run. The run's
 * end is reported through callback.onError under discovery id 1.
 */
package ados.auth;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.DiscoveryData;

import ados.logging.Logger;
import ados.store.AuthenticatorStore;

/**
 * Handles FIDO client discovery logic.
 */

public class ClientDiscovery implements ClientCallbacks {

    /**
     * Index into candidates of the client whose reply is expected. It advances once per processed
     * reply, whether or not that reply could be parsed.
     */
    private int currentIndex = 0;
    /**
     * True while a run is active. Replies arriving while it is false are ignored.
     */
    private boolean started = false;
    /**
     * Set after the last candidate has been handled or when there are none, and never reset
     * afterwards.
     */
    private Boolean completed = false;
    private com.qualevik.fido.client.sdk.uaf.UafIntentSender sender;
    private ErrorCallback callback;
    private ResolveInfo[] candidates;
    private com.google.gson.Gson jsonParser = new com.google.gson.Gson();
    private MidStore aaidResolver = new SharedMidStore();


    /**
     * Constructor.
     * @param candidates - registered FIDO clients.
     */
    public ClientDiscovery(ResolveInfo[] candidates) {
        this.candidates = candidates;
    }


    /**
     * Returns null both for a null message and for JSON that Gson cannot map. The parse error is
     * logged, not thrown.
     */
    private DiscoveryData parseDiscoveryData(String message) {
        DiscoveryData data = null;

        try {
            if (message != null) {
                data = jsonParser.fromJson(message, DiscoveryData.class);
            }
        } catch (Exception e) {
            Logger.error("Invalid discovery data format returned by the client.");
        }

        return data;
    }


    /**
     * Handles the reply of candidates[currentIndex]. Any reply that parses, even one without
     * authenticators, registers a protocol object for that client.
     */
    private void processDiscovery(String message) {
        if (started) {
            DiscoveryData data = parseDiscoveryData(message);

            // data is null when the message is missing or could not be parsed
            if (data != null) {
                ClientDiscoveryProtocol manager = new ClientDiscoveryProtocol(data,
                        candidates[currentIndex]);
                AuthenticatorRegistry.getInstance().register(manager);

                // A null authenticator list is tolerated. The client is still registered, just
                // with no entries.
                if (data.getAvailableAuthenticators() != null) {
                    for (Authenticator available : data.getAvailableAuthenticators()) {
                        AuthenticatorHolder holder = new AuthenticatorHolder(available);
                        AuthenticatorEntry item = new AuthenticatorEntry<>(manager, holder);
                        manager.addEntry(item);
                        String mid = aaidResolver.getMid(available.getAaid());
                        if (AuthenticatorStore.getInstance().getEntry(available.getAaid()) == null) {
                            // An AAID with a recorded mid is stored only when the mid exactly
                            // equals this client's id. The first source to report an AAID keeps it
                            // in the store.
                            if ((mid == null) || mid.equals(manager.getClientId())) {
                                Logger.debug("Add Client Authenticator to registry: " + available.getAaid());
                                AuthenticatorStore.getInstance().add(item);
                            }
                        }
                    }
                }

                com.qualevik.fido.client.sdk.uaf.client.DiscoveryTracker.onResult(currentIndex, data.getAvailableAuthenticators());
            } else {
                com.qualevik.fido.client.sdk.uaf.client.DiscoveryTracker.onResult(currentIndex, null);
            }

            // With 2 candidates, the first reply moves the index to 1 and triggers onNext. The
            // second moves it to 2, triggers onComplete and sets completed.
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
     * Distinguishes this run's end in the shared error callback from ASM discovery, which reports
     * id 2.
     */
    @Override
    public int getDiscoveryId() {
        return 1;
    }


    /**
     * The error argument is ignored. Only the message decides whether this candidate yields
     * authenticators.
     */
    @Override
    public void onReply(String message, Error error) {
        processDiscovery(message);
        sendNextRequest();
    }


    /**
     * A second call while a run is active only swaps the sender and callback. It does not start
     * another run.
     */
    @Override
    public void onReady(com.qualevik.fido.client.sdk.uaf.UafIntentSender sender, ErrorCallback cb) {
        this.sender = sender;
        callback = cb;

        if (!started) {
            started = true;
            new ClientDiscoveryTask().execute();
        }
    }


    /**
     * Trigger the next request.
     */
    protected void sendNextRequest() {
        // Either sends one Discover intent and returns to wait for onReply, or ends the run by
        // clearing started and notifying the callback.
        if (started) {
            try {
                if (completed) {
                } else {
                    com.qualevik.fido.client.sdk.uaf.client.DiscoveryTracker.onStart();
                    // The intent is created before the candidate check, so it is also built when
                    // there is nothing to send it to.
                    Intent intent = com.qualevik.fido.client.sdk.uaf.client.ClientIntentFactory.createIntent();

                    if ((candidates != null) && (candidates.length > 0)) {
                        com.qualevik.fido.client.sdk.uaf.client.DiscoveryTracker.onRequest(intent);
                        com.qualevik.fido.client.sdk.uaf.client.DiscoveryTracker.onTarget(candidates[currentIndex]);
                        // Returns with started still set; the reply re-enters through onReply.
                        sender.sendUafClientIntent(com.qualevik.fido.client.sdk.uaf.client.UafOperationType.Discover, intent, candidates[currentIndex]);
                        return;
                    } else {
                        Logger.debug("No acceptable FIDO Clients found on the device");
                        com.qualevik.fido.client.sdk.uaf.client.DiscoveryTracker.onComplete();
                        completed = true;
                    }
                }

                // A normal end, including the case of no candidates, is reported as onError with a
                // null message and a null throwable.
                started = false;
                callback.onError(getDiscoveryId(), null, null);
            } catch (Throwable e) {
                started = false;
                callback.onError(getDiscoveryId(), "Failed to retrieve available authenticators", e);
            }
        }
    }


    /**
     * Sends the first request off the main thread. Cancelling the task clears started so that a
     * later onReady can resume from currentIndex.
     */
    private class ClientDiscoveryTask extends AsyncTask<Void, Void, Void> {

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

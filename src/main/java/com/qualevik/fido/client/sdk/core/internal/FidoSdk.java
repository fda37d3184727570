/*
 * Implements the UAF client behind IFidoSdk. initialise loads the configuration, rebuilds the
 * authenticator store and may start discovery of ASMs and clients on the device. register,
 * authenticate and deregister parse the server's JSON request array, pick the request of a
 * supported version and check its application ID. register and authenticate then build the final
 * challenge, match the policy against authenticators in the store and let the app choose. Each
 * chosen authenticator set then runs in turn through its manager, and a JSON response array is
 * returned. The last completed registration or authentication waits in lock-guarded pending fields
 * until notifyUafResult reports the server's status, which commits or aborts the registration.
 */
package com.qualevik.fido.client.sdk.core.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import ados.auth.AdosAuthenticatorManager;
import ados.auth.AuthenticationCallbackAdapter;
import ados.auth.AuthenticationProtocol;
import ados.auth.AuthenticationRequestData;
import ados.auth.AuthenticatorEntry;
import ados.auth.AuthenticatorSet;
import ados.auth.CallbackDelegate;
import ados.auth.DeregistrationData;
import ados.auth.DeregistrationProtocol;
import ados.auth.EmbeddedAuthenticatorManager;
import ados.auth.ItemList;
import ados.auth.OperationHandler;
import ados.auth.OperationState;
import ados.auth.RegistrationProtocol;
import ados.auth.RegistrationState;
import ados.auth.SdkAuthenticatorHolder;
import ados.auth.SharedMidStore;
import ados.logging.Logger;
import ados.session.AdosKeyStore;
import ados.session.AdosSessionHandler;
import ados.settings.SettingsStore;
import ados.store.AuthenticatorStore;
import ados.store.RegistrationStore;
import ados.store.UserRecord;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.auth.AuthenticatorRecord;
import com.qualevik.fido.client.sdk.auth.DefaultKeySelector;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationExCallback;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.AuthenticationResponse;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorRegistrationAssertion;
import com.qualevik.fido.client.sdk.model.AuthenticatorSignAssertion;
import com.qualevik.fido.client.sdk.model.ChannelBinding;
import com.qualevik.fido.client.sdk.model.DeregisterAuthenticator;
import com.qualevik.fido.client.sdk.model.DeregistrationRequest;
import com.qualevik.fido.client.sdk.model.DiscoveryData;
import com.qualevik.fido.client.sdk.model.FinalChallengeParams;
import com.qualevik.fido.client.sdk.model.MatchCriteria;
import com.qualevik.fido.client.sdk.model.Operation;
import com.qualevik.fido.client.sdk.model.OperationHeader;
import com.qualevik.fido.client.sdk.model.Policy;
import com.qualevik.fido.client.sdk.model.RegistrationRequest;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;
import com.qualevik.fido.client.sdk.model.Version;
import com.qualevik.fido.client.sdk.reg.RegistrationEntry;
import com.qualevik.fido.client.sdk.uaf.UafDiscoveryActivity;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.ui.AuthenticationPagedUIAuthenticator;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticator;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.qualevik.fido.client.sdk.ui.RegistrationPagedUIAuthenticator;
import com.qualevik.sdk.authenticator.AuthenticatorUtils;
import com.qualevik.sdk.authenticator.SdkBootstrap;
import com.qualevik.sdk.authenticator.UiClassProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The UAF client (FIDO UAF protocol): checks and processes the server's messages, matches their
 * policy against the registered authenticators, runs the operation on the chosen authenticator
 * sets through their sources and answers with the UAF response message.
 */
public class FidoSdk implements IFidoSdk {

    /**
     * discover reports these versions, and selectRequest finds a request's version here through
     * Version's equals.
     */
    private static final Version[] SUPPORTED_VERSIONS = { new Version(1, 0), new Version(1, 1) };

    private final Context context;
    private final Gson gson = new Gson();
    /**
     * The initialisation outcome is posted through this handler, so the app's callback runs on the
     * main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set on the main thread once initialisation completes. It is volatile so that isInitialised
     * sees the change from other threads.
     */
    private volatile boolean initialised;

    /**
     * The last completed operation, kept until the server's result arrives through
     * notifyUafResult: a registration with its records, or an authentication. A later operation
     * replaces it, so a registration the server never confirmed is not kept.
     */
    private RegistrationState pendingRegistration;
    /**
     * Records added to the registration store only if the server accepts the pending registration.
     * Always set and cleared together with pendingRegistration.
     */
    private List<UserRecord> pendingRecords;
    /**
     * The completed authentication waiting for notifyUafResult. It is never pending at the same
     * time as a registration, since each completion clears the other.
     */
    private AuthenticationRequestData pendingAuthentication;

    public FidoSdk(Context context) {
        // Only the application context is kept, so the SDK holds no reference to the calling
        // activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void initialise(final Bundle config, UiClassProvider uiClassProvider, final IUafInitialiseCallback callback) {
        // The context and configuration go into the shared singletons before anything reads them.
        // The choice UI setting defaults to Standard, and an unknown value makes valueOf throw
        // IllegalArgumentException straight to the caller.
        SdkContext.getInstance().setContext(context);
        SettingsStore.getInstance().setConfig(config);
        SdkContext.getInstance().setAuthenticatorChoiceUI(AuthenticatorChoiceUI.valueOf(
                SettingsStore.getInstance().getValue("com.qualevik.sdk.authenticatorChoiceUI", "Standard")));
        // SdkBootstrap answers asynchronously. Both outcomes are reposted to the main looper
        // before the store or the app's callback is touched.
        SdkBootstrap.getInstance().initialise(context, config, uiClassProvider, new SdkBootstrap.InitCallback() {
            @Override
            public void onSuccess() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The store is rebuilt from the authenticators licensed and available now.
                        AuthenticatorStore.getInstance().clear();
                        EmbeddedAuthenticatorManager.registerEmbeddedAuthenticators();
                        AdosAuthenticatorManager.registerEmbedded();
                        // Shared completion path: the SDK is marked initialised before the app is
                        // told, whether or not discovery runs.
                        Runnable complete = () -> {
                            initialised = true;
                            callback.onUafInitialiseComplete();
                        };
                        // ASMs on the device are looked for unless only embedded authenticators
                        // are supported, other UAF clients too unless they are to be ignored.
                        boolean asms = !"EMBEDDED_ONLY".equals(SettingsStore.getInstance().getValue("com.qualevik.sdk.supportNativeAuthenticators", "EMBEDDED_ONLY"));
                        // Any setting other than EMBEDDED_ONLY, the default, starts discovery. The
                        // completion runnable is handed over through UafDiscoveryActivity's static
                        // onComplete field, so initialised stays false until that runnable is run.
                        if (asms) {
                            UafDiscoveryActivity.onComplete = complete;
                            // Starting from the application context requires
                            // FLAG_ACTIVITY_NEW_TASK. The clients extra is true unless the setting
                            // parses as true, which accepts "true" in any letter case.
                            context.startActivity(new Intent(context, UafDiscoveryActivity.class)
                                    .putExtra("asms", true)
                                    .putExtra("clients", !Boolean.parseBoolean(SettingsStore.getInstance().getValue("com.qualevik.sdk.ignoreNativeClients", "false")))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } else {
                            complete.run();
                        }
                    }
                });
            }

            @Override
            public void onFailure(final Throwable throwable) {
                // The failure is logged, then reported with UNEXPECTED_ERROR's code and the
                // throwable's message, which may be null.
                Logger.error(Logger.getStackTrace(throwable));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onUafInitialiseFailed(Error.UNEXPECTED_ERROR.getCode(), throwable.getMessage());
                    }
                });
            }
        });
    }

    @Override
    public boolean isInitialised() {
        return initialised;
    }

    @Override
    public DiscoveryData discover() {
        // Built fresh on each call: one authenticator per store entry, in the store's order,
        // alongside both supported versions.
        DiscoveryData data = new DiscoveryData();
        data.supportedUAFVersions = SUPPORTED_VERSIONS;
        List<Authenticator> authenticators = new ArrayList<>();
        for (AuthenticatorEntry entry : AuthenticatorStore.getInstance().getEntries()) {
            authenticators.add(entry.getAuthenticator().getAuthenticator());
        }
        data.availableAuthenticators = authenticators.toArray(new Authenticator[0]);
        return data;
    }

    @Override
    public void register(String uafRequest, IUafRegistrationCallback callback) {
        final RegistrationState state = new RegistrationState();
        // A caller that takes the server round trip of ADoS authenticators gets it.
        state.callbackDelegate = (callback instanceof IUafRegistrationExCallback)
                ? new CallbackDelegate((IUafRegistrationExCallback) callback) : new CallbackDelegate(callback);
        // Malformed JSON and any other runtime failure up to the choice prompt are reported as
        // PROTOCOL_ERROR. Protocol rule violations instead carry their own error.
        try {
            // The message is a JSON array of requests; prepare picks one and records its index on
            // the state.
            state.items = gson.fromJson(uafRequest, RegistrationRequest[].class);
            prepare(state, Operation.Reg);
            // The session's ADoS data encryption key, when the configuration brings one.
            new AdosSessionHandler().handleSession(state);
            RegistrationRequest request = state.getRequest();
            state.filterOptions = state.appId;

            // Authenticators on which the user already holds a key for this application are
            // not offered again.
            List<Authenticator> available = new ArrayList<>();
            for (AuthenticatorEntry entry : AuthenticatorStore.getInstance().getEntries()) {
                Authenticator authenticator = entry.getAuthenticator().getAuthenticator();
                boolean registered = false;
                // An authenticator counts as registered only when a record for this application
                // carries the request's username. For example, a key held by alice on AAID X still
                // leaves X offered to a request for bob.
                for (UserRecord record : SdkContext.getInstance().getStore().findEntries(authenticator.getAaid(), state.appId)) {
                    registered |= record.getUsername().equals(request.username);
                }
                if (!registered) {
                    available.add(authenticator);
                }
            }
            // Throws NO_SUITABLE_AUTHENTICATOR when no choice remains, and the catch below reports
            // it.
            Authenticator[][] groups = matchPolicy(request.policy, available);
            state.callbackDelegate.chooseAuthenticator(groups, new IChooseAuthenticatorCallback() {
                @Override
                public void onChooseAuthenticatorComplete(Authenticator[] authenticators) {
                    // A null array is how the app signals a cancel. It is reported as
                    // USER_CANCELLED before any set is built.
                    if (authenticators == null) {
                        state.callbackDelegate.onUafRegistrationFailed(Error.USER_CANCELLED);
                        return;
                    }
                    // Registration always builds sets of the non-transaction type. They are then
                    // registered one at a time by registerSet.
                    state.sets = AuthenticatorSet.buildSets(authenticators, AuthenticatorSet.OperationType.NonTransactionOperation);
                    registerSet(state);
                }

                @Override
                public void onChooseAuthenticatorFailed(String message) {
                    // The app's failure text is kept but paired with UNEXPECTED_ERROR's code.
                    state.callbackDelegate.onUafRegistrationFailed(new Error(Error.UNEXPECTED_ERROR.getCode(), message));
                }
            });
        } catch (UafProcessingException e) {
            state.callbackDelegate.onUafRegistrationFailed(e.getError());
        } catch (RuntimeException e) {
            Logger.error(Logger.getStackTrace(e));
            state.callbackDelegate.onUafRegistrationFailed(Error.PROTOCOL_ERROR);
        }
    }

    /**
     * Runs the current set on that set's manager. Each success stores the set's entries and starts
     * the next set, so sets run strictly one after another and the response is built only after
     * the last one. Any failure ends the whole operation, and no later set is started.
     */
    private void registerSet(final RegistrationState state) {
        AuthenticatorSet set = state.currentSet();
        set.getManager().startRegistration(set, state, new RegistrationProtocol.Callback() {
            @Override
            public void onResult(Error error) {
                // The state is finished before the app hears the error. Entries already gathered
                // from earlier sets never become a response.
                state.finish();
                state.callbackDelegate.onUafRegistrationFailed(error);
            }

            @Override
            public void onSuccess(String requestId, ItemList entries) {
                state.entries.add(entries);
                // Example: with setIndex at 0 and two sets, the first success moves it to 1 and
                // starts the second set; the next success moves it to 2 and completes the
                // registration.
                state.setIndex++;
                if (state.setIndex < state.sets.size()) {
                    registerSet(state);
                } else {
                    completeRegistration(state);
                }
            }

            @Override
            public void showAuthenticator(String requestId, RegistrationPagedUIAuthenticator authenticator) {
                // Each registration screen reaches the app as a one-element page list. The second
                // argument is false here and true in authenticateSet.
                state.callbackDelegate.onPagedUIAuthenticatorsReady(
                        new PagedUIAuthenticators(new PagedUIAuthenticator[] { authenticator }, false));
            }
        });
    }

    /**
     * Flattens all sets' entries, in set order, into the response's assertions and a parallel list
     * of user records. Each record carries the AAID, the UAF-encoded key ID, the application, the
     * requested username and the key handle.
     */
    private void completeRegistration(RegistrationState state) {
        RegistrationRequest request = state.getRequest();
        List<AuthenticatorRegistrationAssertion> assertions = new ArrayList<>();
        List<UserRecord> records = new ArrayList<>();
        for (ItemList<RegistrationEntry> list : state.entries) {
            for (RegistrationEntry entry : list.getItems()) {
                assertions.add(entry.registrationAssertion);
                // Records are only prepared here; they reach the registration store only if
                // notifyUafResult later receives 1200.
                records.add(new UserRecord(entry.entry.getAuthenticator().getAuthenticator().getAaid(),
                        UafMessageUtils.uafEncodeKeyId(entry.keyId), state.appId, request.username, entry.keyHandle));
            }
        }
        RegistrationResponse response = new RegistrationResponse();
        // The response echoes the request header and carries the final challenge computed in
        // prepare.
        response.header = request.header;
        response.fcParams = state.finalChallenge;
        response.assertions = assertions.toArray(new AuthenticatorRegistrationAssertion[0]);
        // The pending fields change together under the lock that notifyUafResult also takes, so it
        // never pairs one registration's state with another's records.
        synchronized (this) {
            pendingRegistration = state;
            pendingRecords = records;
            pendingAuthentication = null;
        }
        // The response is sent as a one-element JSON array, matching the request format.
        state.callbackDelegate.onUafRegistrationComplete(gson.toJson(new RegistrationResponse[] { response }));
    }

    /**
     * The server's result for the last response: 1200 keeps a pending registration, any other
     * code aborts it, which removes its keys. An authentication needs nothing more.
     */
    @Override
    public void notifyUafResult(String uafResponse, short statusCode) {
        RegistrationState registration;
        List<UserRecord> records;
        AuthenticationRequestData authentication;
        // The pending operation is read and cleared in one locked step, so each result is applied
        // at most once. A call with nothing pending does nothing.
        synchronized (this) {
            registration = pendingRegistration;
            records = pendingRecords;
            authentication = pendingAuthentication;
            pendingRegistration = null;
            pendingRecords = null;
            pendingAuthentication = null;
        }
        if (registration != null) {
            // Only status 1200 commits the registration, by adding each prepared record to the
            // store. Any other status, such as 1498, leaves the store untouched and goes to every
            // set's manager instead.
            if (statusCode == 1200) {
                for (UserRecord record : records) {
                    SdkContext.getInstance().getStore().add(record);
                }
            } else {
                // Each manager receives the status and response. Errors it reports are only logged
                // and never reach the app.
                for (AuthenticatorSet set : registration.sets) {
                    set.getManager().onOperationResult(statusCode, uafResponse, new OperationHandler.ResultCallback() {
                        @Override
                        public void onComplete(Error error) {
                            if (error != null) {
                                Logger.error("Aborting the registration failed: " + error);
                            }
                        }
                    });
                }
            }
            // finish runs in both branches once the managers have been called, without waiting for
            // their onComplete.
            registration.finish();
        }
        if (authentication != null) {
            // For an authentication, the key selector applies the finalisation to the sets used
            // and the user name, whatever the status code is.
            authentication.keySelector.applyFinalizeResponse(authentication.sets, authentication.userName);
            authentication.finish();
        }
    }

    @Override
    public void authenticate(String uafRequest, IUafAuthenticationCallback callback) {
        // The data is reset before use. Every result reaches the app through the adapter that
        // wraps its callback.
        final AuthenticationRequestData data = new AuthenticationRequestData();
        data.reset();
        data.authCallback = new AuthenticationCallbackAdapter(callback);
        try {
            data.items = gson.fromJson(uafRequest, AuthenticationRequest[].class);
            prepare(data, Operation.Auth);
            final AuthenticationRequest request = data.getRequest();

            // Only authenticators holding a key the policy accepts for this application; an
            // external client or ASM looks for its keys itself.
            List<Authenticator> available = new ArrayList<>();
            for (AuthenticatorEntry entry : AuthenticatorStore.getInstance().getEntries()) {
                // Holders of other types always pass. An SDK holder passes only when the key
                // selector finds at least one candidate key, so an authenticator with keys only
                // for another application is left out.
                if (!(entry.getAuthenticator() instanceof SdkAuthenticatorHolder)
                        || !data.keySelector.findCandidateKeys((SdkAuthenticatorHolder) entry.getAuthenticator(), request.policy, data.appId).isEmpty()) {
                    available.add(entry.getAuthenticator().getAuthenticator());
                }
            }
            Authenticator[][] groups = matchPolicy(request.policy, available);
            data.authCallback.chooseAuthenticator(groups, new IChooseAuthenticatorCallback() {
                @Override
                public void onChooseAuthenticatorComplete(Authenticator[] authenticators) {
                    // A null choice is reported as USER_CANCELLED before any set is built.
                    if (authenticators == null) {
                        data.authCallback.onUafAuthenticationFailed(Error.USER_CANCELLED);
                        return;
                    }
                    // Transaction confirmation is asked for only when the request carries one.
                    boolean transaction = request.transaction != null && request.transaction.length > 0;
                    // A transaction array that is present but empty counts as no transaction and
                    // gives non-transaction sets.
                    data.sets = AuthenticatorSet.buildSets(authenticators, transaction
                            ? AuthenticatorSet.OperationType.TransactionOperation
                            : AuthenticatorSet.OperationType.NonTransactionOperation);
                    // Replaces the list created in prepare, so it starts empty for the chosen
                    // sets.
                    data.entries = new ArrayList<>();
                    authenticateSet(data);
                }

                @Override
                public void onChooseAuthenticatorFailed(String message) {
                    data.authCallback.onUafAuthenticationFailed(new Error(Error.UNEXPECTED_ERROR.getCode(), message));
                }
            });
        } catch (UafProcessingException e) {
            data.authCallback.onUafAuthenticationFailed(e.getError());
        } catch (RuntimeException e) {
            Logger.error(Logger.getStackTrace(e));
            data.authCallback.onUafAuthenticationFailed(Error.PROTOCOL_ERROR);
        }
    }

    /**
     * Follows the same set-by-set chain as registerSet. Each completion stores that set's records
     * and starts the next set; the last one leads to completeAuthentication, and any failure
     * finishes the data and reports the error.
     */
    private void authenticateSet(final AuthenticationRequestData data) {
        AuthenticatorSet set = data.currentSet();
        set.getManager().startAuthentication(set, data, new AuthenticationProtocol.AuthenticationCallback() {
            @Override
            public void onAuthenticationFailed(Error error) {
                data.finish();
                data.authCallback.onUafAuthenticationFailed(error);
            }

            @Override
            public void onAuthenticationComplete(String operationId, ItemList records) {
                data.entries.add(records);
                data.setIndex++;
                if (data.setIndex < data.sets.size()) {
                    authenticateSet(data);
                } else {
                    completeAuthentication(data);
                }
            }

            @Override
            public void onAttemptFailed() {
                Logger.debug("User verification attempt failed.");
            }

            @Override
            public void onAuthenticatorExtras(Authenticator authenticator, Bundle extras) {
                data.authCallback.onAuthenticationAttemptFailed(authenticator, extras);
            }

            @Override
            public void showPagedAuthenticator(String operationId, AuthenticationPagedUIAuthenticator authenticator) {
                data.authCallback.onPagedUIAuthenticatorsReady(
                        new PagedUIAuthenticators(new PagedUIAuthenticator[] { authenticator }, true));
            }
        });
    }

    private void completeAuthentication(AuthenticationRequestData data) {
        List<AuthenticatorSignAssertion> assertions = new ArrayList<>();
        for (ItemList<AuthenticatorRecord> list : data.entries) {
            for (AuthenticatorRecord record : list.getItems()) {
                // Assertions are collected in set order, then record order. A record whose
                // signAssertion was never set adds a null entry.
                assertions.add(record.signAssertion);
            }
        }
        AuthenticationResponse response = new AuthenticationResponse();
        response.header = data.getRequest().header;
        response.fcParams = data.finalChallenge;
        response.assertions = assertions.toArray(new AuthenticatorSignAssertion[0]);
        // Replaces whatever was pending, under the same lock that notifyUafResult uses.
        synchronized (this) {
            pendingAuthentication = data;
            pendingRegistration = null;
            pendingRecords = null;
        }
        data.authCallback.onUafAuthenticationComplete(gson.toJson(new AuthenticationResponse[] { response }));
    }

    @Override
    public void deregister(String uafRequest, IUafDeregistrationCallback callback) {
        try {
            // Parsing, version selection and the application ID check run synchronously, and their
            // failures reach the callback as a code and message.
            DeregistrationRequest[] requests = gson.fromJson(uafRequest, DeregistrationRequest[].class);
            int index = selectRequest(requests, Operation.Dereg);
            DeregistrationRequest request = requests[index];
            // There is no prepare step and no final challenge here; only the application ID is
            // checked, and filled in when empty.
            checkAppId(request.header);
            // The LinkedHashSet drops repeated AAIDs but keeps request order, and AAIDs missing
            // from the authenticator store are skipped. For example, A, B, A, Z with Z unknown
            // becomes A, B.
            Set<String> aaids = new LinkedHashSet<>();
            for (DeregisterAuthenticator authenticator : request.authenticators) {
                if (AuthenticatorStore.getInstance().getEntry(authenticator.aaid) != null) {
                    aaids.add(authenticator.aaid);
                }
            }
            // An empty list reports success at once without contacting any manager.
            deregisterNext(request, new ArrayList<>(aaids), callback);
        } catch (UafProcessingException e) {
            callback.onUafDeregistrationFailed(e.getError().getCode(), e.getError().getMessage());
        } catch (RuntimeException e) {
            Logger.error(Logger.getStackTrace(e));
            callback.onUafDeregistrationFailed(Error.PROTOCOL_ERROR.getCode(), Error.PROTOCOL_ERROR.getMessage());
        }
    }

    /**
     * Consumes the list from its front, one AAID at a time. The next deregistration starts only
     * after the previous one reports no error, and the first error stops the rest.
     */
    private void deregisterNext(final DeregistrationRequest request, final List<String> aaids, final IUafDeregistrationCallback callback) {
        if (aaids.isEmpty()) {
            callback.onUafDeregistrationComplete();
            return;
        }
        DeregistrationData data = new DeregistrationData();
        data.request = request;
        data.aaid = aaids.remove(0);
        // The entry is looked up again by AAID; it was present in the store when the list was
        // built.
        AuthenticatorStore.getInstance().getEntry(data.aaid).getAuthenticatorManager()
                .startDeregistration(data, new DeregistrationProtocol.DeregistrationCallback() {
                    @Override
                    public void onComplete(Error error) {
                        if (error != null) {
                            callback.onUafDeregistrationFailed(error.getCode(), error.getMessage());
                        } else {
                            deregisterNext(request, aaids, callback);
                        }
                    }
                });
    }

    /**
     * Drops the user's enrolment on the authenticator and its registrations there, so that the
     * next registration enrols the user afresh; fails when the user has none there. The access
     * code is only used by the paged UI's re-enrolment screens.
     */
    @Override
    public void reenrol(String aaid, String username, String accessCode) throws Exception {
        AuthenticatorEntry entry = AuthenticatorStore.getInstance().getEntry(aaid);
        RegistrationStore store = SdkContext.getInstance().getStore();
        boolean found = false;
        for (UserRecord record : store.findEntries(aaid, null)) {
            // With no store entry for the AAID nothing matches, and the call ends with
            // NO_SUITABLE_AUTHENTICATOR. The holder must be an SdkAuthenticatorHolder, or the
            // casts throw ClassCastException.
            if (entry != null && record.getUsername().equals(username)) {
                ((SdkAuthenticatorHolder) entry.getAuthenticator()).getSdkAuthenticator()
                        .deregister(UafMessageUtils.uafDecodeKeyId(record.getKeyID()));
                // the registration's key pair goes with it
                ((SdkAuthenticatorHolder) entry.getAuthenticator()).getSdkAuthenticator()
                        .updateCredential(UafMessageUtils.uafDecodeKeyId(record.getKeyID()), record.getKeyHandle(), false);
                // The store record is removed only after both authenticator calls return, so if
                // either one throws the record stays.
                store.remove(record);
                found = true;
            }
        }
        if (!found) {
            throw new UafProcessingException(Error.NO_SUITABLE_AUTHENTICATOR);
        }
    }

    @Override
    public void reset(IUafDeregistrationCallback callback) {
        try {
            // Clears authenticator state, shared MIDs, ADoS keys and the registration store, in
            // that order. A failure in one step skips the steps after it and is reported with
            // UNEXPECTED_ERROR's code.
            AuthenticatorUtils.resetAll(context);
            SharedMidStore.clearMids();
            AdosKeyStore.clearAll();
            SdkContext.getInstance().getStore().clear();
        } catch (Exception e) {
            Logger.error(Logger.getStackTrace(e));
            callback.onUafDeregistrationFailed(Error.UNEXPECTED_ERROR.getCode(), e.getMessage());
            return;
        }
        callback.onUafDeregistrationComplete();
    }

    /**
     * Picks the request of a supported version, checks its application ID against this app's
     * facet and computes the final challenge (FIDO UAF protocol, client processing rules).
     */
    private <U extends UafProtocolMessageBase> void prepare(OperationState<?, U> state, Operation operation) {
        // Throws for a wrong operation or an unsupported version before any field of the state has
        // been set.
        state.index = selectRequest(state.items, operation);
        OperationHeader header = state.getRequest().header;
        // checkAppId may replace an empty appID with the facet ID, which is why appId is read
        // after that call.
        String facetId = checkAppId(header);
        state.appId = header.appID;
        // Each operation gets a new random UUID as its request ID.
        state.requestId = UUID.randomUUID().toString();
        state.serverData = header.serverData;
        state.extras = new Bundle();
        state.entries = new ArrayList<>();

        FinalChallengeParams params = new FinalChallengeParams();
        params.appID = header.appID;
        // Any request that is not a RegistrationRequest is cast to AuthenticationRequest.
        params.challenge = (state.getRequest() instanceof RegistrationRequest)
                ? ((RegistrationRequest) state.getRequest()).challenge
                : ((AuthenticationRequest) state.getRequest()).challenge;
        params.facetID = facetId;
        // An empty ChannelBinding is serialised, so the final challenge carries no TLS channel
        // data.
        params.channelBinding = new ChannelBinding();
        state.finalChallenge = UafMessageUtils.base64UrlEncode(gson.toJson(params).getBytes());
    }

    /**
     * Scans the requests in order and returns the first one whose version is supported. A request
     * for the wrong operation met before that point aborts with PROTOCOL_ERROR, and requests after
     * the chosen one are not checked. Example: Reg 1.2 then Reg 1.0 gives index 1, while an empty
     * array gives UNSUPPORTED_VERSION.
     */
    private int selectRequest(UafProtocolMessageBase[] requests, Operation operation) {
        for (int i = 0; i < requests.length; i++) {
            OperationHeader header = requests[i].header;
            if (header.op != operation) {
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }
            if (Arrays.asList(SUPPORTED_VERSIONS).contains(header.upv)) {
                return i;
            }
        }
        throw new UafProcessingException(Error.UNSUPPORTED_VERSION);
    }

    /**
     * An empty application ID stands for this app's facet; any other must be the facet itself.
     */
    private String checkAppId(OperationHeader header) {
        // The header is changed in place, so later reads of header.appID, such as the one in
        // prepare, see the facet ID. A null appID is handled the same way as an empty one.
        String facetId = UafMessageUtils.getFacetId(context);
        if (header.appID == null || header.appID.isEmpty()) {
            header.appID = facetId;
        } else if (!header.appID.equals(facetId)) {
            throw new UafProcessingException(Error.UNTRUSTED_FACET_ID);
        }
        return facetId;
    }

    /**
     * The policy's accepted combinations the available authenticators can satisfy, less those
     * that hit a disallowed criteria: a single-criteria combination gives one choice per
     * matching authenticator, a longer one a single choice of one authenticator per criteria.
     */
    private Authenticator[][] matchPolicy(Policy policy, List<Authenticator> available) {
        // Disallowed criteria are applied first, and matching any one of them removes the
        // authenticator from every combination.
        List<Authenticator> allowed = new ArrayList<>();
        for (Authenticator authenticator : available) {
            boolean disallowed = false;
            if (policy.disallowed != null) {
                for (MatchCriteria criteria : policy.disallowed) {
                    disallowed |= DefaultKeySelector.matches(criteria, authenticator, null);
                }
            }
            if (!disallowed) {
                allowed.add(authenticator);
            }
        }
        List<Authenticator[]> groups = new ArrayList<>();
        for (MatchCriteria[] combination : policy.accepted) {
            List<Authenticator> group = new ArrayList<>();
            for (MatchCriteria criteria : combination) {
                for (Authenticator authenticator : allowed) {
                    if (DefaultKeySelector.matches(criteria, authenticator, null)) {
                        // Example: a combination holding only c1, with X and Y both matching it,
                        // gives two separate choices, X and Y.
                        if (combination.length == 1) {
                            groups.add(new Authenticator[] { authenticator });
                        } else if (!group.contains(authenticator)) {
                            // Each criterion takes the first allowed authenticator not yet in the
                            // group. Example: for c1, c2 with X matching both and Y matching c2,
                            // the group is X, Y; with X alone the group has one member and is
                            // dropped.
                            group.add(authenticator);
                            break;
                        }
                    }
                }
            }
            if (combination.length > 1 && group.size() == combination.length) {
                groups.add(group.toArray(new Authenticator[0]));
            }
        }
        // When no choice remains, the operation fails before the app is ever asked to choose.
        if (groups.isEmpty()) {
            throw new UafProcessingException(Error.NO_SUITABLE_AUTHENTICATOR);
        }
        return groups.toArray(new Authenticator[0][]);
    }
}

/*
 * Registers the user with on-device SDK authenticators one AAID at a time. startRegistration calls
 * registerCurrent, which gives the current entry a random key ID, builds a settings Bundle and
 * calls the authenticator's register, either directly or through a paged UI. The authenticator
 * answers through the AuthEventListener methods: onMessage starts an InternalFinaliseTask that
 * finalises only the current entry with KeyRegistrationFinaliser, and onError fails the whole
 * registration. After each successful finalisation, currentIndex advances and the next AAID is
 * registered, until onSuccess reports every entry. An abort through onOperationResult deregisters
 * the entries up to the current index, and cancelAuthenticationUI cancels the authenticator held
 * under the lock.
 */
package com.qualevik.fido.client.sdk.reg;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import ados.auth.AuthenticatorSet;
import ados.auth.ItemList;
import ados.auth.OperationHandler;
import ados.auth.RegistrationProtocol;
import ados.auth.RegistrationState;
import ados.auth.SdkAuthenticatorHolder;
import ados.bundle.BundleDefaults;
import ados.crypto.ChallengeHasher;
import ados.logging.Logger;
import ados.settings.SettingsStore;
import ados.store.UserRecord;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.internal.ErrorInfo;
import com.qualevik.fido.client.sdk.core.internal.SdkContext;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.ui.RegistrationPagedUIAuthenticator;
import com.qualevik.sdk.authenticator.AuthenticatorInstance;
import com.qualevik.sdk.authenticator.errors.AuthenticatorException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Entries are SdkAuthenticatorHolder objects, whose getSdkAuthenticator returns the
 * AuthenticatorInstance used for register, cancel, signing and credential updates.
 */
public class InternalRegistration
    extends AbstractRegistration<SdkAuthenticatorHolder>
    implements AuthenticatorInstance.AuthEventListener {

    private InternalFinaliseTask finaliseTask;
    /**
     * The same index is used for getAaids() and getEntries(). After the last successful
     * finalisation it equals the AAID count, which onOperationResult clamps.
     */
    private int currentIndex = 0;
    /**
     * Guarded by lock, because listener callbacks and cancelAuthenticationUI may read and write it
     * on different threads.
     */
    private AuthenticatorInstance currentAuthenticator;
    private final Object lock = new Object();

    private AuthenticatorInstance getActiveAuthenticator() {
        synchronized(lock) {
            return currentAuthenticator;
        }
    }

    /**
     * An AuthenticatorException maps to AUTHENTICATOR_NOT_SUPPORTED_ON_SERVER and anything else
     * maps to UNEXPECTED_ERROR. Either one ends the whole registration without trying the
     * remaining AAIDs.
     */
    private void registerCurrent() {

        try {
            performRegistration();
        } catch (AuthenticatorException e) {
            Logger.error("Exception thrown while attempting to perform registration of AAID: " + getCurrentAaid() + " as part of registration: " + getAuthenticatorSet().toString());
            Logger.error(Logger.getStackTrace(e));
            getCallback().onResult(decorateError(Error.AUTHENTICATOR_NOT_SUPPORTED_ON_SERVER));
        } catch (Exception e) {
            Logger.error("Exception thrown while attempting to perform registration of AAID: " + getCurrentAaid() + " as part of registration: " + getAuthenticatorSet().toString());
            Logger.error(Logger.getStackTrace(e));
            getCallback().onResult(decorateError(Error.UNEXPECTED_ERROR));
        }
    }

    protected void addAttestationChallenge(Bundle authenticatorClientBundle) {

        // Hash the final challenge and Base64 encode it so that it can be
        // included in the key attestation.
        byte[] hash = null;
        // A hashing failure is logged and not rethrown. The bundle then simply lacks
        // key.attestation.challenge, and registration continues. getBytes uses the platform
        // charset, which is UTF-8 on Android.
        try {
            hash = ChallengeHasher.hash(
                    getCurrentAuthenticatorModel().getAuthenticationAlgorithm(),
                    getRequestContext().finalChallenge.getBytes());
        } catch (Exception e) {
            Logger.error("Error calculating final challenge hash. Android key attestation check will not be performed.");
            Logger.error(Logger.getStackTrace(e));
        }
        if (hash != null) {
            // Base64.DEFAULT wraps long output and appends a trailing newline.
            String hashB64 = Base64.encodeToString(hash, Base64.DEFAULT);
            authenticatorClientBundle.putString("key.attestation.challenge", hashB64);
        }
    }

    protected void deregisterEntry(RegistrationEntry<SdkAuthenticatorHolder> entry) throws Exception {

        // Only entries that have a key ID and key handle need to be deregistered.
        if (entry.keyId != null && entry.keyHandle != null) {

            // deleteEnrollment takes the deleteEnrollmentData setting (default true) only when
            // every stored record for this AAID and filter has the registering username. No
            // records also counts as a match, while any other username keeps the enrolment data.
            boolean deleteEnrollment = false;
            UserRecord[] userRecords = SdkContext.getInstance().getStore().findEntries(
                    entry.entry.getAuthenticator().getAuthenticator().getAaid(),
                    getRequestContext().filterOptions);
            if (usernamesMatch(getRequestContext().getRequest().username, userRecords)) {
                String deleteEnrollmentData = SettingsStore.getInstance().getValue(
                        "com.qualevik.sdk.deleteEnrollmentData",
                        "true");
                Logger.debug("Delete enrolment data extension value: " + deleteEnrollmentData);
                deleteEnrollment = Boolean.parseBoolean(deleteEnrollmentData);
            }

            Logger.debug("Deregister with internal authenticator. Authenticator keyId: " + UafMessageUtils.uafEncodeKeyId(entry.keyId));
            // The keyId bytes are turned back into the string originally passed to register, using
            // the platform charset.
            entry.entry.getAuthenticator().getSdkAuthenticator().updateCredential(new String(entry.keyId), entry.keyHandle, deleteEnrollment);
        }
    }

    protected void setCurrentAuthenticator(AuthenticatorInstance authenticator) {

        synchronized(lock) {
            currentAuthenticator = authenticator;
        }
    }

    /**
     * Returns true for a null or empty array and stops at the first record whose username differs.
     * A null registration username never equals a record's username, so any records then give
     * false.
     */
    protected boolean usernamesMatch(String registrationUsername, UserRecord[] userRecords) {

        boolean usernamesMatch = true;

        if ((userRecords != null) && (userRecords.length != 0)) {
            for (UserRecord userRecord : userRecords) {
                if (userRecord.getUsername().equals(registrationUsername) == false) {
                    usernamesMatch = false;
                    break;
                }
            }
        }

        return usernamesMatch;
    }

    /**
     * The key store order is added only when configured, so the bundle otherwise keeps whatever
     * the earlier settings supplied.
     */
    protected void addKeyStoreOrder(Bundle sdkAuthenticatorBundle) {
        String keyStoreOrder = SettingsStore.getInstance().getValue(
                "com.qualevik.sdk.keyStoreOrder",
                null);
        if (keyStoreOrder != null) {
            sdkAuthenticatorBundle.putString("keyStoreOrder", keyStoreOrder);
        }
    }

    /**
     * No decoration is added here; callers pass an error that is already decorated.
     */
    protected void failRegistration(Error error) {
        getCallback().onResult(error);
    }

    protected String getCurrentAaid() {
        return getAaids()[currentIndex];
    }
    protected AuthenticatorInstance getCurrentAuthenticatorInstance() {

        return getCurrentEntry().entry.getAuthenticator().getSdkAuthenticator();
    }

    protected RegistrationEntry<SdkAuthenticatorHolder> getCurrentEntry() {
        return getEntries().get(currentIndex);
    }

    protected Authenticator getCurrentAuthenticatorModel() {
        return getCurrentEntry().entry.getAuthenticator().getAuthenticator();
    }

    @Override
    public void onNamesReceived(AuthenticatorInstance authenticatorInstance, String[] strings) {
        // Not used.
    }

    @Override
    public void onError(AuthenticatorInstance authenticatorInstance, int errorCode, String errorMessage) {

        // The active authenticator is cleared first, so a later cancelAuthenticationUI does not
        // cancel an instance that has already answered.
        setCurrentAuthenticator(null);

        // The raw authenticator code and message pass through ErrorInfo, and the code and message
        // it returns are what get wrapped and reported.
        ErrorInfo errorInfo = new ErrorInfo(errorCode, errorMessage);
        int code = errorInfo.getCode();
        String message = errorInfo.getMessage();
        Logger.error(code + ": " + message + ", AAID: " + getCurrentAaid());

        com.qualevik.fido.client.sdk.core.Error error = decorateError(new Error(code, message));
        failRegistration(error);
    }

    @Override
    public void onMessage(AuthenticatorInstance authenticatorInstance, String s) {

        setCurrentAuthenticator(null);
        startFinaliseTask();
    }

    @Override
    public void onExtrasReceived(AuthenticatorInstance authenticatorInstance, Bundle extras) {
        // Not used.
    }

    protected void startFinaliseTask() {

        new InternalFinaliseTask().execute();
    }

    /**
     * Order matters. Stored per-AAID settings are loaded first, then the app's extras overwrite
     * them, then BundleDefaults.apply runs on the merged bundle. The attestation challenge and key
     * store order are put last, so extras cannot replace them.
     */
    protected Bundle buildAuthenticatorBundle() throws Exception {

        Bundle bundle = SettingsStore.getInstance().getAuthenticatorSettings(getCurrentAaid());

        // Override with extras provided by application
        bundle.putAll(SettingsStore.getInstance().getSettingsFor(getCurrentAaid(), getRequestContext().extras));

        BundleDefaults.apply(bundle);

        // Calculate and set the attestation challenge value.
        addAttestationChallenge(bundle);

        // Add the key store order if one is configured.
        addKeyStoreOrder(bundle);

        return bundle;
    }

    protected void performRegistration() throws Exception {

        // The key ID is 32 hex characters: a random UUID's 36 characters minus its four hyphens.
        // It is stored on the entry before register because the finaliser and deregistration read
        // entry.keyId.
        String keyId = UUID.randomUUID().toString().replaceAll("-", "");
        getCurrentEntry().keyId = keyId.getBytes();

        Logger.debug("Attempt to register user using authenticator with AAID: " + getCurrentAaid());

        // Only authenticators whose factor is neither SILENT nor OTP are recorded as active, so
        // only they can be cancelled by cancelAuthenticationUI.
        if((getCurrentAuthenticatorInstance().getVerificationFactor() != AuthenticatorInstance.VerificationFactor.SILENT) && (getCurrentAuthenticatorInstance().getVerificationFactor() != AuthenticatorInstance.VerificationFactor.OTP)) {
            setCurrentAuthenticator(getCurrentAuthenticatorInstance());
        }

        // With the Standard UI, register returns output that goes into the authenticator set as a
        // FRAGMENT entry. Otherwise a paged UI authenticator gets the same bundle, listener and
        // key ID and is handed to the callback to display.
        if (SdkContext.getInstance().getAuthenticatorChoiceUI() == IFidoSdk.AuthenticatorChoiceUI.Standard) {
            String output = getCurrentAuthenticatorInstance().register(keyId, buildAuthenticatorBundle(), this);
            getAuthenticatorSet().putEntry(getCurrentAuthenticatorModel().getAaid(), output, AuthenticatorSet.UiMode.FRAGMENT);
        } else {
            RegistrationPagedUIAuthenticator pagedUIAuthenticator = new RegistrationPagedUIAuthenticator(
                getCurrentAuthenticatorModel(),
                getCurrentAuthenticatorInstance(),
                buildAuthenticatorBundle(),
                this,
                getAuthenticatorSet(),
                getRequestContext().aaids(),
                keyId
            );
            getCallback().showAuthenticator(getRequestContext().requestId, pagedUIAuthenticator);
        }

        // Output is handled asynchronously by the listener methods
    }

    @Override
    public void cancelAuthenticationUI() {
        // Notify the current authenticator of a cancel request
        AuthenticatorInstance installedAuth = getActiveAuthenticator();
        if (installedAuth != null) {
            installedAuth.cancel();
        }
    }

    @Override
    public void startRegistration(AuthenticatorSet authenticatorSet,
                                  RegistrationState registrationState,
                                  RegistrationProtocol.Callback callback) {

        super.startRegistration(authenticatorSet, registrationState, callback);

        registerCurrent();
    }

    @Override
    public void onOperationResult(int operationStatus, String message,
                                  OperationHandler.ResultCallback resultCallback) {

        try {
            // After every AAID succeeds, currentIndex equals the count, so it is clamped to the
            // last index. For example, with 3 AAIDs and index 3, entries 0 to 2 are processed.
            // deregisterEntry skips entries lacking a key ID or key handle, and the first
            // exception stops the loop and reports UNEXPECTED_ERROR.
            int maxIndex = currentIndex;
            if (maxIndex == getAaids().length) {
                maxIndex = getAaids().length - 1;
            }
            for (int i=0; i<=maxIndex; i++) {
                deregisterEntry(getEntries().get(i));
            }
        } catch (Exception e) {
            Logger.error("Failed to abort registration: " + e.getMessage());
            Logger.error(Logger.getStackTrace(e));
            resultCallback.onComplete(Error.UNEXPECTED_ERROR);
            return;
        }
        resultCallback.onComplete(null);
    }

    /**
     * The current authenticator's model is always attached, whatever the number of AAIDs.
     */
    protected Error decorateError(Error error) {

        return new Error(error, getCurrentAuthenticatorModel());
    }

    /**
     * Error values are normalised the same way as in the external flow: NO_ERROR, the error
     * carried by a UafProcessingException, or UNEXPECTED_ERROR for any other Throwable.
     */
    protected class InternalFinaliseTask extends AsyncTask<Void, Void, com.qualevik.fido.client.sdk.core.Error> {

        @Override
        protected com.qualevik.fido.client.sdk.core.Error doInBackground(Void... params) {
            com.qualevik.fido.client.sdk.core.Error error;
            try {
                finaliseEntries();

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

        /**
         * Only the current entry is finalised, in a one-element list, against the request
         * context's final challenge.
         */
        protected void finaliseEntries() throws Exception {

            RegistrationFinaliser<SdkAuthenticatorHolder> registrationFinaliser;
            registrationFinaliser = new KeyRegistrationFinaliser(
                getRequestContext().finalChallenge);
            List<RegistrationEntry<SdkAuthenticatorHolder>> list = new ArrayList<>(1);
            list.add(getCurrentEntry());
            registrationFinaliser.finaliseEntries(list);
        }

        @Override
        protected void onPostExecute(final Error error) {
            finaliseTask = null;
            Logger.debug("Finalise Registration post execute");

            // On success the index advances on the main thread. The next AAID is then registered,
            // or, after the last one, success is reported with all entries.
            if (error.getCode() == 0) {
                currentIndex++;
                if (currentIndex < getAaids().length) {
                    registerCurrent();
                } else {
                    getCallback().onSuccess(
                            getRequestContext().requestId,
                            new ItemList<>(getEntries())
                    );
                }
            } else {
                Logger.error("Finalise registration error. Code: " + error.getCode() + ". Message: " + error.getMessage() + ", AAID: " + getCurrentAaid());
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

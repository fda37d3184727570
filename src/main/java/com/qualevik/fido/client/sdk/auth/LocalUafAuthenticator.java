/*
 * Authenticates with on-device authenticators one AAID at a time, in getAaids() order, with
 * currentIndex marking the one in progress. For each AAID, a background task finds candidate keys
 * and the authenticator is asked to verify them, either directly or through a paged UI. Its
 * callbacks narrow the keys by the ids it reports and, if several remain, by an account the user
 * picks. The single remaining key is then signed on a second background task, with the transaction
 * shown only for the selected AAID. Success advances currentIndex and repeats the cycle until
 * every AAID is done, while each error path reports to the listener and starts no further step.
 */
package com.qualevik.fido.client.sdk.auth;

import android.os.AsyncTask;
import android.os.Bundle;

import ados.auth.AuthenticationProtocol;
import ados.auth.AuthenticationRequestData;
import ados.auth.AuthenticatorSet;
import ados.auth.ItemList;
import ados.auth.SdkAuthenticatorHolder;
import ados.settings.SettingsStore;
import internal.fido.client.sdk.core.keys.CandidateKey;
import ados.logging.Logger;
import ados.bundle.BundleDefaults;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.internal.ErrorInfo;
import com.qualevik.fido.client.sdk.core.internal.SdkContext;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.ui.AuthenticationPagedUIAuthenticator;
import com.qualevik.sdk.authenticator.AuthenticatorInstance;

import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

public class LocalUafAuthenticator extends BaseUafAuthenticator<SdkAuthenticatorHolder>
        implements AuthenticatorInstance.AuthenticationListener, IChooseAccountCallback, IDisplayTransactionCallback {

    /**
     * Instance that cancelAuthenticationUI cancels. It is cleared when a step leaves the
     * authenticator's UI and is never set for SILENT or OTP factors.
     */
    private AuthenticatorInstance currentAuthenticator;
    private CandidateKeysTask candidateKeysTask;
    private LocalFinalizeTask finalizeTask;
    /**
     * Position in getAaids() and getRecords() of the authenticator being processed. It advances
     * only after a successful finalize and equals getAaids().length once all are done.
     */
    private int currentIndex = 0;
    /**
     * Keys still eligible for the current authenticator. Each filter step replaces the list, and
     * exactly one key must remain before signing.
     */
    protected List<CandidateKey> candidateKeys;
    /**
     * Monitor held for every read and write of currentAuthenticator.
     */
    private final Object lock = new Object();
    /**
     * Builds the Transaction shown for confirmation from the session request.
     */
    private TransactionProviders.Provider transactionProvider = new TransactionProviders.DefaultProvider();

    private AuthenticatorInstance getCurrentAuthenticator() {
        synchronized(lock) {
            return currentAuthenticator;
        }
    }

    @Override
    public void cancelAuthenticationUI() {
        // Reads through the locked getter once, so the null check and the cancel act on the same
        // instance.
        AuthenticatorInstance authenticator = getCurrentAuthenticator();
        if (authenticator != null) {
            authenticator.cancel();
        }
    }

    /**
     * Starts the cycle for the AAID at currentIndex. A failure to launch the task is reported as
     * UNEXPECTED_ERROR for that authenticator.
     */
    private void startAuthentication() {
        try{
            startCandidateKeysTask();
        } catch (Exception ex) {
            Logger.error("Exception thrown while attempting to perform authentication of AAID: " + getCurrentAaid() + " as part of authentication: " + getAuthenticatorSet().toString());
            Logger.error(Logger.getStackTrace(ex));
            getListener().onAuthenticationFailed(wrapError(Error.UNEXPECTED_ERROR));
        }
    }

    /**
     * Always attaches the current authenticator's details, regardless of how many AAIDs the
     * session has.
     */
    protected Error wrapError(Error error) {
        return new Error(error, getCurrentAuthenticatorInfo());
    }

    protected void setCurrentAuthenticator(AuthenticatorInstance authenticator) {
        synchronized(lock) {
            currentAuthenticator = authenticator;
        }
    }

    /**
     * A failed attempt is counted when data is null, when the factor is not FINGERPRINT, or when
     * no errorCode is present. An errorCode stored as Integer.MIN_VALUE reads as absent.
     * onAttemptFailed fires only when the count reaches exactly 1. Example: a PIN bundle is
     * counted, while a FINGERPRINT bundle holding errorCode 5 is not.
     */
    protected void recordAuthenticatorResult(AuthenticatorInstance authenticator, Bundle data) {

        //Fingerprint sensor errors (reported with an errorCode) are not counted as failed attempts.
        if ((data == null)
                || (authenticator.getVerificationFactor() != AuthenticatorInstance.VerificationFactor.FINGERPRINT)
                || (data.getInt("errorCode", Integer.MIN_VALUE) == Integer.MIN_VALUE)) {
            getSession().failureCounter.increment();
            if (getSession().failureCounter.getCount() == 1) {
               getListener().onAttemptFailed();
            }
        }
    }

    /**
     * Clears the cancellable authenticator, then reinitialises the current instance with its entry
     * from the authenticator set. Event extras from SettingsStore are passed only when events is
     * non-null, otherwise null. completionListener is handed on unchanged, and any exception
     * becomes UNEXPECTED_ERROR.
     */
    protected void terminateAuthenticator(String events, boolean clearExtras, AuthenticatorInstance.CompletionListener completionListener) {
        try {
            setCurrentAuthenticator(null);
            Bundle bundle = null;

            if (events != null) {
                bundle =  SettingsStore.getInstance().getEventExtras(events,
                        getCurrentAuthenticatorInfo().getAaid());
            }
            getCurrentAuthenticatorInstance().initialise(getAuthenticatorSet().getValueFor(getCurrentAaid()), clearExtras, bundle, completionListener);
        } catch (Exception ex) {
            Logger.error("Exception thrown while attempting to terminate ADOS authenticator with AAID: " + getCurrentAuthenticatorInfo().getAaid());
            Logger.error(Logger.getStackTrace(ex));
            getListener().onAuthenticationFailed(wrapError(Error.UNEXPECTED_ERROR));
        }
    }

    protected void reportError(Error error) {
        getListener().onAuthenticationFailed(error);
    }

    /**
     * One key goes straight to confirmation. Any other count, zero included, asks the user to
     * choose among the account infos of all candidates, and onChooseAccountComplete continues from
     * there.
     */
    protected void chooseAccountOrContinue() {
        if (candidateKeys.size() == 1) {
            confirmTransaction();
        } else {
            getSession().authCallback.chooseAccount(getSession().keySelector.getAccountInfos(candidateKeys), this);
        }
    }

    /**
     * Signs with the first key, its id decoded with uafDecodeKeyId. Callers reach this only after
     * confirmTransaction has checked that one key remains; the transaction is null when none was
     * shown.
     */
    protected void finalizeWithTransaction(Transaction transaction) {
        CandidateKey candidate = candidateKeys.get(0);
        String keyId = UafMessageUtils.uafDecodeKeyId(candidate.getKeyId());
        final String appId = candidate.getAppId();
        new LocalFinalizeTask(keyId, appId, transaction).execute();
    }

    protected boolean shouldSkipPinFallback() {
        return false;

    }

    /**
     * The same currentIndex addresses getRecords() and getAaids(), so entries are paired by
     * position.
     */
    protected AuthenticatorRecord<SdkAuthenticatorHolder> getCurrentRecord() {
        return getRecords().get(currentIndex);
    }

    protected String getCurrentAaid() {
        return getAaids()[currentIndex];
    }

    protected Authenticator getCurrentAuthenticatorInfo() {
        return getCurrentRecord().entry.getAuthenticator().getAuthenticator();
    }

    protected AuthenticatorInstance getCurrentAuthenticatorInstance() {
        return getCurrentRecord().entry.getAuthenticator().getSdkAuthenticator();
    }

    /**
     * Requires exactly one key; otherwise it reports UNEXPECTED_ERROR and stops. For the selected
     * AAID, displayTransaction hands control to onDisplayTransactionComplete or
     * onDisplayTransactionFailed.
     */
    protected void confirmTransaction() throws UafProcessingException{
        if(candidateKeys.size() != 1) {
            Logger.error("Logic error. One candidate signing key does not remain after all key filtering is complete.");
            getListener().onAuthenticationFailed(wrapError(Error.UNEXPECTED_ERROR));
            return;
        }

        //Transaction confirmation is done only for currently selected authenticator
        if(getCurrentAaid().equals(getAuthenticatorSet().getSelectedAaid())) {
            Transaction outgoing = transactionProvider.getTransaction(getSession().getRequest());
            getSession().authCallback.displayTransaction(outgoing, this);
        } else {
            finalizeWithTransaction(null);
        }
    }

    protected void startCandidateKeysTask() {
        new CandidateKeysTask(getCurrentRecord().entry.getAuthenticator()).execute();
    }

    /**
     * Starts from the AAID's base settings and overlays values derived from the session extras
     * with putAll, so those win on equal keys. BundleDefaults.apply then runs on the merged
     * bundle.
     */
    protected Bundle buildAuthenticatorBundle() throws Exception {
        Bundle bundle = SettingsStore.getInstance().getAuthenticatorSettings(getCurrentAaid());
        bundle.putAll(SettingsStore.getInstance().getSettingsFor(getCurrentAaid(), getSession().extras));
        BundleDefaults.apply(bundle);
        return bundle;
    }

    /**
     * Drops the cancellable authenticator before account choice, so cancelAuthenticationUI no
     * longer targets an authenticator whose verification has ended.
     */
    protected void resetAndChooseAccount() {
        setCurrentAuthenticator(null);
        chooseAccountOrContinue();
    }

    @Override
    public void onNamesReceived(AuthenticatorInstance authenticator, String[] names) {
        try {
            if ((names == null)|| (names.length == 0)) {
                Logger.error("Authentication failed. The authenticator does not contain any of the candidate keys.");
                reportError(wrapError(Error.KEY_DISAPPEARED_PERMANENTLY));
            } else {
                if (names.length < candidateKeys.size()) {
                    candidateKeys = getSession().keySelector.filterKeysByIds(candidateKeys, names);
                }
                resetAndChooseAccount();
            }
        } catch (UafProcessingException e) {
            Logger.error("Authenticate complete failed. Error: [" + e.getError() + "]");
            reportError(wrapError(e.getError()));
        } catch (Exception ex) {
            Logger.error("Authenticate complete exception.");
            Logger.error(Logger.getStackTrace(ex));
            reportError(wrapError(Error.UNEXPECTED_ERROR));
        }
    }

    @Override
    public void onExtrasReceived(AuthenticatorInstance authenticator, Bundle extras) {
        recordAuthenticatorResult(authenticator, extras);
        if (candidateKeys.size() == 1 && extras != null) {
            extras.putString("userAccount", candidateKeys.get(0).getUserName());
            extras.putString("userAuthKeyId", candidateKeys.get(0).getKeyId());
        }
        getListener().onAuthenticatorExtras(getCurrentAuthenticatorInfo(), extras);

        shouldSkipPinFallback();
    }

    @Override
    public void onMessage(AuthenticatorInstance authenticators, String msg) {}

    @Override
    public void onError(AuthenticatorInstance authenticator, int errorCode, String msg) {
        setCurrentAuthenticator(null);

        final ErrorInfo report = new ErrorInfo(errorCode, msg);
        int code = report.getCode();
        // The code and message come from ErrorInfo, not from the raw arguments.
        msg = report.getMessage();

        Logger.error(code + ": " + msg);

        // A lock-out is reported without the authenticator details.
        if (code != Error.USER_LOCKOUT.getCode()) {
            reportError(wrapError(new Error(code, msg)));
        } else {
            getListener().onAuthenticationFailed(new Error(code, msg));
        }
    }

    /**
     * Signs for the current record on a background thread, then on the UI thread either moves to
     * the next AAID or completes.
     */
    protected class LocalFinalizeTask extends AsyncTask<Void, Void, Error> {

        private String keyId;
        private String appId;
        private Transaction transaction;

        LocalFinalizeTask(String keyId, String appId, Transaction transaction) {
            this.keyId = keyId;
            this.appId = appId;
            this.transaction = transaction;
        }

        @Override
        protected Error doInBackground(Void... params) {
            Error error;
            try {
                finalizeSignedResponse();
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

        protected void finalizeSignedResponse() throws Exception {
            // The session user name is set only on the last AAID. Example: with AAIDs [a, b],
            // finalizing a at index 0 leaves it unset, and finalizing b at index 1, which equals
            // length - 1, sets it.
            if (currentIndex == getAaids().length - 1) {
                getSession().userName = candidateKeys.get(0).getUserName();
            }
            // The processor gets a one-element list holding only the current record, so each pass
            // signs for one authenticator.
            SignedResponseProcessor processor = new SignedResponseProcessor(getSession().finalChallenge, keyId, appId, transaction);
            List<AuthenticatorRecord<SdkAuthenticatorHolder>> requestedAuthenticatorSet = new ArrayList<AuthenticatorRecord<SdkAuthenticatorHolder>>(1);
            requestedAuthenticatorSet.add(getCurrentRecord());
            processor.executeRequests(requestedAuthenticatorSet);
        }

        @Override
        protected void onPostExecute(Error error) {
            finalizeTask = null;
            Logger.debug("Finalise Authentication post execute");
            // Success advances the index. With 2 AAIDs, going from 0 to 1 starts another cycle,
            // and going from 1 to 2 equals the length, so the listener then gets all records under
            // the session request id.
            if(error.getCode() == 0) {
                currentIndex++;
                if(currentIndex < getAaids().length) {
                    startAuthentication();
                } else {
                    getListener().onAuthenticationComplete(getSession().requestId, new ItemList<>(getRecords()));
                }
            } else {
                Logger.error("Final authentication error. Code: " + error.getCode() + ". Message: " + error.getMessage());
                getListener().onAuthenticationFailed(wrapError(error));
            }
        }

        @Override
        protected void onCancelled() {
            finalizeTask = null;
        }

    }

    /**
     * Looks up candidate keys in the background, then on the UI thread passes them to the current
     * authenticator for verification.
     */
    protected class CandidateKeysTask extends AsyncTask<Void, Void, Error> {

        private SdkAuthenticatorHolder authenticatorRef;

        CandidateKeysTask(SdkAuthenticatorHolder authenticatorRef) {
            this.authenticatorRef = authenticatorRef;
        }

        @Override
        protected Error doInBackground(Void... params) {
            Error error;
            try {
                Logger.debug("Get candidate signing keys.");
                // The result replaces candidateKeys, chosen by the key selector from the request
                // policy and the session app id.
                candidateKeys = getSession().keySelector.findCandidateKeys(authenticatorRef, getSession().getRequest().policy, getSession().appId);
                error = Error.NO_ERROR;
            } catch (UafProcessingException e) {
                Logger.error("Authentication failed. Error: [" + e.getError() + "]");
                error = e.getError();
            } catch (Throwable e) {
                Logger.error("Exception thrown while getting candidate signing keys");
                Logger.error(Logger.getStackTrace(e));
                error = Error.UNEXPECTED_ERROR;
            }
            return error;
        }

        @Override
        protected void onPostExecute(Error error) {
            candidateKeysTask = null;
            Logger.debug("User verification post execute");
            if(error.getCode() == 0) {
                Logger.debug("Attempt to authenticate user using authenticator with AAID: " + authenticatorRef.getAuthenticator().getAaid());
                try {
                    // One pair per candidate key, in candidate order, holding the decoded key id
                    // and the key handle (the key store the authenticator reads the key from).
                    AuthenticatorInstance.NameValuePair[] authenticatorArguments = new AuthenticatorInstance.NameValuePair[candidateKeys.size()];
                    int i = 0;
                    for (CandidateKey key : candidateKeys) {
                        authenticatorArguments[i] =
                                new AuthenticatorInstance.NameValuePair(
                                        UafMessageUtils.uafDecodeKeyId(key.getKeyId()),
                                        key.getKeyHandle());
                        i++;
                    }

                    // Silent and OTP authenticators are not kept as the cancellable current authenticator.
                    if ((getCurrentAuthenticatorInstance().getVerificationFactor() != AuthenticatorInstance.VerificationFactor.SILENT)
                            && (getCurrentAuthenticatorInstance().getVerificationFactor() != AuthenticatorInstance.VerificationFactor.OTP)) {
                        setCurrentAuthenticator(getCurrentAuthenticatorInstance());
                    }
                    // The Standard choice calls verify directly and stores its returned string as
                    // this AAID's entry in FRAGMENT mode. Any other choice wraps the same
                    // instance, settings and arguments in a paged authenticator that the listener
                    // displays. Either way, callbacks return to this class.
                    if (SdkContext.getInstance().getAuthenticatorChoiceUI() == IFidoSdk.AuthenticatorChoiceUI.Standard) {
                        String response = getCurrentAuthenticatorInstance().verify(authenticatorArguments, buildAuthenticatorBundle(), LocalUafAuthenticator.this);
                        getAuthenticatorSet().putEntry(getCurrentAuthenticatorInfo().getAaid(),
                                response, AuthenticatorSet.UiMode.FRAGMENT);
                    } else {
                        AuthenticationPagedUIAuthenticator pagedAuthenticator = new AuthenticationPagedUIAuthenticator(getCurrentAuthenticatorInfo(),
                                getCurrentAuthenticatorInstance(),
                                buildAuthenticatorBundle(), LocalUafAuthenticator.this,
                                getAuthenticatorSet(), getSession().aaids(), authenticatorArguments);

                        getListener().showPagedAuthenticator(getSession().requestId, pagedAuthenticator);
                    }
                } catch (Exception ex) {
                    Logger.error("Authenticator authenticate exception.");
                    Logger.error(Logger.getStackTrace(ex));
                    getListener().onAuthenticationFailed(wrapError(Error.UNEXPECTED_ERROR));
                }
            } else {
                Logger.error("User verification task error. Code: " + error.getCode() + ". Message: " + error.getMessage());
                // The lookup error is rebuilt with the same code and message and then wrapped with
                // the current authenticator.
                getListener().onAuthenticationFailed(wrapError(new Error(error.getCode(), error.getMessage())));
            }
        }

        @Override
        protected void onCancelled() {
            candidateKeysTask = null;
        }
    }

    @Override
    public void onChooseAccountComplete(AccountInfo accountInfo) {
        if (accountInfo == null) {
            Logger.error("User cancelled account selection");
            getListener().onAuthenticationFailed(wrapError(Error.USER_CANCELLED));
        } else {
            try {
                Logger.debug("User selected account: " + accountInfo.getUserName());
                candidateKeys = getSession().keySelector.filterKeysByAccount(candidateKeys, accountInfo);
                confirmTransaction();
            } catch (UafProcessingException e) {
                Logger.error("Choose account complete failed. Error: [" + e.getError() + "]");
                getListener().onAuthenticationFailed(wrapError(e.getError()));
            } catch (Exception e) {
                Logger.error("Choose account complete exception.");
                Logger.error(Logger.getStackTrace(e));
                getListener().onAuthenticationFailed(wrapError(Error.UNEXPECTED_ERROR));
            }
        }
    }

    @Override
    public void onChooseAccountFailed(String msg) {
        // The null check only keeps the log line readable; the reported error is UNEXPECTED_ERROR
        // either way.
        msg = (msg == null ? "" : msg);
        Logger.error("Unexpected error choosing user account. Message: " + msg);
        getListener().onAuthenticationFailed(wrapError(Error.UNEXPECTED_ERROR));
    }

    @Override
    public void onDisplayTransactionComplete(Transaction transaction) {
        if (transaction != null) {
            finalizeWithTransaction(transaction);
        } else {
            Logger.error("User cancelled transaction.");
            getListener().onAuthenticationFailed(wrapError(Error.USER_CANCELLED));
        }
    }

    @Override
    public void onDisplayTransactionFailed(String msg) {
        msg = (msg == null ? "" : msg);
        Logger.error("Unexpected error displaying transaction. Message: " + msg);
        getListener().onAuthenticationFailed(wrapError(Error.UNEXPECTED_ERROR));
    }

    @Override
    public void authenticate(AuthenticatorSet authContext, AuthenticationRequestData authRequest, AuthenticationProtocol.AuthenticationCallback callback) {
        // Base setup runs first, then the cycle starts at currentIndex, which is 0 on a fresh
        // instance.
        super.authenticate(authContext, authRequest, callback);
        startAuthentication();
    }

}

/*
 * Runs FIDO UAF registration, login, quick login, combined silent-plus-user authentication and
 * deregistration through one static SDK instance, and reports each outcome through a
 * FidoOperationCallback. init must be called and must complete first. Every SDK operation other
 * than init and reset checks isFidoSdkReady and, if the SDK is not ready, reports a
 * FidoOperationException with code 9999. Start methods copy server data into a data-send object,
 * pass the server's UAF request to authenticate or register, answer the SDK's account and
 * authenticator questions by matching a user name and an AAID, and return the filled object
 * through operationDone. Post methods hand the server's reply back to the SDK through
 * notifyUafResult and accept only UAF_STATUS_CODE_OK. The static fields mContext, userMode,
 * userAuth and authsToDeactivate carry state between calls and the callbacks those calls create.
 */
package com.telletro.biometric.r2fas.uap;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.qualevik.fido.client.sdk.core.FidoSdkFactory;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationCallback;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.qualevik.fido.client.sdk.ui.TransactionDisplayer;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.telletro.biometric.r2fas.uap.authservice.AuthenticatorInfo;
import com.telletro.biometric.r2fas.uap.authservice.ContinueLogin2DataReceive;
import com.telletro.biometric.r2fas.uap.authservice.ContinueLogin2DataSend;
import com.telletro.biometric.r2fas.uap.authservice.ContinueLoginDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.ContinueLoginDataSend;
import com.telletro.biometric.r2fas.uap.authservice.ContinueQuickLoginDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.ContinueQuickLoginDataSend;
import com.telletro.biometric.r2fas.uap.authservice.ContinueRegistrationDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.ContinueRegistrationDataSend;
import com.telletro.biometric.r2fas.uap.authservice.DeregistrationRequestResponse;
import com.telletro.biometric.r2fas.uap.authservice.DeregistrationResponse;
import com.telletro.biometric.r2fas.uap.authservice.StartLoginDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.StartQuickLoginDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.StartRegistrationDataReceive;
import com.telletro.biometric.r2fas.uap.logging.AppLog;
import com.telletro.biometric.r2fas.uap.fragment.CustomCaptureFragmentFactory;
import com.telletro.biometric.r2fas.uap.task.IsFingerPrintChangedSamsungTask;
import com.telletro.biometric.r2fas.uap.task.IsFingerPrintChangedTask;
import com.telletro.biometric.r2fas.uap.task.UpdateFingerPrint;
import com.telletro.biometric.r2fas.uap.util.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, so the SDK instance, the stored context and the login-mode fields are
 * shared by all callers in the process.
 */
public final class FidoOperation {

    /**
     * This tag is used for most messages; a few calls log under "CallBack" or "SDK" instead.
     */
    private static final String LOG_TAG = "UserAuthAppLog";
    /**
     * While this is true, every account and authenticator chooser logs each offered user name and
     * each offered AAID before it makes its choice.
     */
    private static final boolean DEBUG_MODE = true;

    /**
     * This AAID is matched in fingerprint mode and re-enrolled before registration and
     * deregistration. Matching always uses equalsIgnoreCase, while reenrol receives the string
     * unchanged.
     */
    static final String FINGERPRINT_AAID = "D409#0102";

    /**
     * Most mode checks ignore case. The lockout-counter branches compare some modes with equals,
     * so only these exact spellings reach those counters.
     */
    static final String LOG_IN_MODE_FINGERPRINT = "FINGERPRINT";
    static final String LOG_IN_MODE_PIN = "PIN";
    static final int REQUEST_CODE_HAS_FINGERPRINT = 10;
    /**
     * init sets this field. getContext reads it, and so does the lockout-counter code inside the
     * authentication callbacks. Several methods take their own Context parameter named mContext,
     * and inside those methods the parameter shadows this field.
     */
    static Context mContext;

    // fido sdk instance
    private static IFidoSdk _fidoSdk;

    /**
     * Deregisters the head of authsToDeactivate, then chains the next call from both the
     * completion and the failure callback, so one failed deregistration does not stop the rest. An
     * empty list ends the chain and tells the caller it is done. The method always returns true.
     */
    private static boolean deregisterNextAuthenticator(final FidoOperationCallback<Void> clientCallback) {

        // Each step removes one entry, so the size check runs once per entry plus once more. For
        // example, three queued entries produce three deregister calls, then a fourth call arrives
        // here with size 0 and calls operationDone once.
        if (authsToDeactivate.size() == 0) {
            clientCallback.operationDone(null);
            return true;
        }

        // The entry is removed before the SDK call. Whenever the callback runs, the recursive call
        // therefore reads the next entry instead of repeating this one.
        final AuthenticatorInfo nextAuthenticator = authsToDeactivate.remove(0);

        // The deregistration request is the one that was prepared earlier and stored in the
        // AuthenticatorInfo; this method builds nothing itself.
        _fidoSdk.deregister(nextAuthenticator.getFidoDeregistrationRequest(),
                new IUafDeregistrationCallback() {

                    @Override
                    public void onUafDeregistrationComplete() {
                        // deregister next authenticator
                        deregisterNextAuthenticator(clientCallback);
                    }

                    // The SDK's error code and message are neither logged nor forwarded. The
                    // caller only learns that the whole chain finished, never which entry failed.
                    @Override
                    public void onUafDeregistrationFailed(int fidoSdkErrCode, String fidoSdkErrMsg) {
                        // deregister next authenticator
                        deregisterNextAuthenticator(clientCallback);
                    }
                });
        return true;
    }

    /**
     * The order is fixed: readiness check, re-enrolment of both authenticators for the stored
     * user, deletion of the default encryption key, then deregistration of each entry one at a
     * time. clientCallback receives operationException only when the SDK is not ready; otherwise
     * it receives operationDone(null) when the chain ends. The Context parameter shadows the
     * static field for the whole method.
     */
    static void doDeregistration(
            AuthenticatorInfo[] authsToDereg,
            final FidoOperationCallback<Void> clientCallback,
            Context mContext) {

        // sanity check
        if (!isFidoSdkReady()) {
            // Every SDK-dependent method in this class uses the same code and message here, so a
            // caller cannot tell from the exception which operation found the SDK not ready.
            clientCallback.operationException(
                    new FidoOperationException(9999, "fido sdk not ready"));
            return;
        }

        // reenrol authenticator
        if (SharedPreferencesHelper.hasUserData(mContext)) {
            SharedPreferencesHelper.UserData ud = SharedPreferencesHelper.getUserData(mContext);

            // try to reenrol (accessCode = "")
            try {
                // Each reenrol call has its own try block. An exception for the fingerprint AAID
                // is logged at info level and swallowed, so the second reenrol call still runs.
                _fidoSdk.reenrol(FINGERPRINT_AAID, ud.getFidoId(), "");
                AppLog.info(LOG_TAG, "fingerprint authenticator re-enrolled");
            } catch (Exception e) {
                AppLog.info(
                        LOG_TAG,
                        "fingerprint reenrolled failed, user may not have reg this authenticator");
            }

            // try to reenrol (accessCode = "")
            try {
                // This is the AAID that PIN mode selects elsewhere in this class. Its failure is
                // swallowed just like the fingerprint one, so deregistration always goes ahead.
                _fidoSdk.reenrol("D409#0302", ud.getFidoId(), "");
                AppLog.info(LOG_TAG, "pin authenticator re-enrolled");
            } catch (Exception e) {
                AppLog.info(
                        LOG_TAG,
                        "pin reenrolled failed, user may not have reg this authenticator");
            }
        }

        // remove the default encryption key from the secure key store
        try {
            // An empty Bundle is passed as the key-store options. Any exception from creating the
            // store or deleting the key only prints a stack trace, and deregistration continues.
            Bundle b = new Bundle();
            SecureStorageFactory.createSecureKeyStore(mContext, b).deleteKey("default_enc_key");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // reenrol completed, working on deregistration

        // process authenticators to deregister
        authsToDeactivate = new ArrayList<AuthenticatorInfo>();

        // This check runs after authsToDeactivate has been replaced with a new list. A null or
        // empty array leaves that list empty, so the chain call below reports done at once without
        // any SDK call.
        if (authsToDereg != null && authsToDereg.length != 0) {
            // The entries are copied in array order, so deregistration runs from the first element
            // to the last.
            for (AuthenticatorInfo nextAuth : authsToDereg) {
                authsToDeactivate.add(nextAuth);
            }
        }

        // call one by one; the end of the chain tells the caller it is done
        deregisterNextAuthenticator(clientCallback);
    }

    /**
     * This is the silent first step of login. It copies the JWT, the operationId and the silent
     * request href into ContinueLoginDataSend, then runs the server's silent authentication
     * request. The SDK is given only the account whose user name equals fidoId, ignoring case, and
     * only a one-element authenticator set whose AAID is "D409#0602". On success the SDK response
     * is added to the object and the object goes to operationDone; on failure the SDK error goes
     * to operationException.
     */
    public static void doFidoAuthenticationForLogin(
            Long operationId,
            final String fidoId,
            StartLoginDataReceive dataFromServer,
            final FidoOperationCallback<ContinueLoginDataSend> clientCallback) {

        // sanity check
        if (!isFidoSdkReady()) {
            clientCallback.operationException(
                    new FidoOperationException(9999, "fido sdk not ready"));
            return;
        }

        // populate ContinuteLoginDataSend object - for later post to server
        final ContinueLoginDataSend dataSend = new ContinueLoginDataSend();
        // These fields are set before authenticate is called. The anonymous callback captures this
        // same object, so it later carries them together with the SDK response.
        dataSend.setJwt(dataFromServer.getJwt());
        dataSend.setOperationId(operationId);
        dataSend.setAuthReqHrefSil(dataFromServer.getAuthReqHrefSil());

        // start silent fido authentication
        _fidoSdk.authenticate(
                dataFromServer.getFidoAuthReqMsgSil(),
                new IUafAuthenticationCallback() {

                    @Override
                    public void chooseAccount(
                            AccountInfo[] accounts, IChooseAccountCallback chooseAccountCallback) {

                        // Only null fails here. An empty array passes this check, finds no match
                        // in the loop below, and fails with the "no matching account" message
                        // instead.
                        if (accounts == null) {
                            // no account for choosing
                            chooseAccountCallback.onChooseAccountFailed(
                                    "no account available for choosing");
                            return;
                        }

                        if (DEBUG_MODE) {
                            AppLog.debug(
                                    LOG_TAG, "do fido authentication (silent) choose account:");
                            for (int i = 0; i < accounts.length; i++) {
                                AppLog.debug(
                                        LOG_TAG,
                                        "accountInfo[" + i + "] > " + accounts[i].getUserName());
                            }
                        }

                        // The first matching account wins. Entries with a null user name are
                        // skipped, so equalsIgnoreCase is never called on null. For example,
                        // fidoId "Alice" matches an account named "alice".
                        for (AccountInfo ai : accounts) {
                            if (ai.getUserName() != null
                                    && ai.getUserName().equalsIgnoreCase(fidoId)) {
                                chooseAccountCallback.onChooseAccountComplete(ai);
                                return;
                            }
                        }

                        // no matching account for choosing
                        chooseAccountCallback.onChooseAccountFailed(
                                "no matching account for choosing");
                    }

                    @Override
                    public void chooseAuthenticator(
                            Authenticator[][] authenticatorArray,
                            IChooseAuthenticatorCallback chooseAuthenticatorCallback) {

                        // The same rule applies as for accounts: null fails here, and an empty
                        // array falls through to the "no matching" failure.
                        if (authenticatorArray == null) {
                            // no authenticator for choosing
                            chooseAuthenticatorCallback.onChooseAuthenticatorFailed(
                                    "no authenticator available for choosing");
                            return;
                        }

                        // Logs every AAID in every offered set, with its outer and inner index,
                        // before the choice is made.
                        if (DEBUG_MODE) {
                            AppLog.debug(
                                    LOG_TAG,
                                    "do fido authentication (silent) choose authenticator:");
                            for (int i = 0; i < authenticatorArray.length; i++) {
                                for (int j = 0; j < authenticatorArray[i].length; j++) {
                                    AppLog.debug(
                                            LOG_TAG,
                                            "authenticator["
                                                    + i
                                                    + "]["
                                                    + j
                                                    + "] > "
                                                    + authenticatorArray[i][j].getAaid());
                                }
                            }
                        }

                        // Only sets holding exactly one authenticator are considered. A set of two
                        // that contains "D409#0602" is skipped, and the first qualifying set wins.
                        for (Authenticator[] au : authenticatorArray) {
                            if (au != null
                                    && au.length == 1
                                    && au[0] != null
                                    && "D409#0602".equalsIgnoreCase(au[0].getAaid())) {
                                // choose this authenticator, try to use this authenticator to
                                // authenticate the user
                                chooseAuthenticatorCallback.onChooseAuthenticatorComplete(au);
                                return;
                            }
                        }

                        // no matching authenticator for choosing
                        chooseAuthenticatorCallback.onChooseAuthenticatorFailed(
                                "no matching authenticator for choosing");
                    }

                    // No transaction is shown for the silent request, and the display callback
                    // given by the SDK is not called here.
                    @Override
                    public void displayTransaction(
                            Transaction transaction, IDisplayTransactionCallback iDisplayTransactionCallback) {}

                    @Override
                    public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedUIAuthenticators) {}

                    // The silent response is the only field added after the SDK call. Everything
                    // else was filled in before authenticate was called.
                    @Override
                    public void onUafAuthenticationComplete(String fidoAuthRespMsgSil) {

                        // populate ContinuteLoginDataSend object with fido response data
                        dataSend.setFidoAuthRespMsgSil(fidoAuthRespMsgSil);

                        // all ready for post to server, return the populated data
                        clientCallback.operationDone(dataSend);
                    }

                    // The SDK's error code and message are passed unchanged to the caller. This
                    // silent step has no retry and no lockout counting.
                    @Override
                    public void onUafAuthenticationFailed(
                            com.qualevik.fido.client.sdk.core.Error fidoSdkError) {
                        clientCallback.operationException(
                                new FidoOperationException(
                                        fidoSdkError.getCode(), fidoSdkError.getMessage()));
                    }
                });
    }

    /**
     * This is the second, user-facing login step. It saves the login mode, chooses the AAID for
     * that mode, reports the silent step's server result to the SDK, and stops unless the server
     * code equals UAF_STATUS_CODE_OK. It then runs the server's user authentication request and
     * forwards any transaction to transactionDisplayer. Cancelling in fingerprint mode restarts
     * this method in PIN mode with the same arguments. A lockout increases a stored counter for
     * the mode before the error is reported.
     */
    public static void doFidoAuthenticationForLogin2(
            final Long operationId,
            final String fidoId,
            final ContinueLoginDataReceive dataFromServer,
            final TransactionDisplayer transactionDisplayer,
            String loginMode,
            final FidoOperationCallback<ContinueLogin2DataSend> clientCallback) {

        // sanity check
        if (!isFidoSdkReady()) {
            clientCallback.operationException(
                    new FidoOperationException(9999, "fido sdk not ready"));
            return;
        }
        // userMode and userAuth are static so the anonymous callbacks below can read them, and
        // each new call overwrites them. For example, loginMode "pin" gives "D409#0302", while
        // "FINGERPRINT" or any other value gives FINGERPRINT_AAID.
        userMode = loginMode;
        userAuth = FINGERPRINT_AAID;
        // loginMode must be non-null, because equalsIgnoreCase is called on it directly.
        if (loginMode.equalsIgnoreCase(LOG_IN_MODE_PIN)) {
            userAuth = "D409#0302";
        }

        // try to notify current progress
        _fidoSdk.notifyUafResult(
                dataFromServer.getFidoAuthRespMsgSil(), dataFromServer.getFidoRespCodeSil().shortValue());

        // sanity check on fido code return by server
        if (dataFromServer.getFidoRespCodeSil().longValue() != UAF_STATUS_CODE_OK) {
            // fido code does not match UAF_STATUS_CODE_OK, report exception
            clientCallback.operationException(
                    new FidoOperationException(
                            dataFromServer.getFidoRespCodeSil().intValue(),
                            dataFromServer.getFidoRespMsgSil()));
            // notifyUafResult has already run before this check, so the SDK sees the server's
            // result even when it is not OK. The status code is a Long. A value of 1200 fits in a
            // short, so notifyUafResult receives the same number.
            return;
        }

        // create dataSend object to be returned to caller for further processing
        final ContinueLogin2DataSend dataSend = new ContinueLogin2DataSend();
        // Only the href is copied from server data. The SDK's response message is added when
        // authentication completes.
        dataSend.setAuthReqHref(dataFromServer.getAuthReqHref());

        // proceed to prompt user for authentication
        _fidoSdk.authenticate(
                dataFromServer.getFidoAuthReqMsg(),
                new IUafAuthenticationCallback() {

                    @Override
                    public void chooseAccount(
                            AccountInfo[] accounts, IChooseAccountCallback chooseAccountCallback) {

                        // Account selection works exactly as in the silent step: the first
                        // non-null user name equal to fidoId, ignoring case, is chosen.
                        if (accounts == null) {
                            // no account for choosing
                            chooseAccountCallback.onChooseAccountFailed(
                                    "no account available for choosing");
                            return;
                        }

                        if (DEBUG_MODE) {
                            AppLog.debug(LOG_TAG, "do fido authentication choose account:");
                            for (int i = 0; i < accounts.length; i++) {
                                AppLog.debug(
                                        LOG_TAG,
                                        "accountInfo[" + i + "] > " + accounts[i].getUserName());
                            }
                        }

                        for (AccountInfo ai : accounts) {
                            if (ai.getUserName() != null
                                    && ai.getUserName().equalsIgnoreCase(fidoId)) {
                                chooseAccountCallback.onChooseAccountComplete(ai);
                                return;
                            }
                        }

                        // no matching account for choosing
                        chooseAccountCallback.onChooseAccountFailed(
                                "no matching account for choosing");
                    }

                    @Override
                    public void chooseAuthenticator(
                            Authenticator[][] authenticatorArray,
                            IChooseAuthenticatorCallback chooseAuthenticatorCallback) {

                        if (authenticatorArray == null) {
                            // no authenticator for choosing
                            chooseAuthenticatorCallback.onChooseAuthenticatorFailed(
                                    "no authenticator available for choosing");
                            return;
                        }

                        if (DEBUG_MODE) {
                            AppLog.debug(LOG_TAG, "do fido authentication choose authenticator:");
                            for (int i = 0; i < authenticatorArray.length; i++) {
                                for (int j = 0; j < authenticatorArray[i].length; j++) {
                                    AppLog.debug(
                                            LOG_TAG,
                                            "authenticator["
                                                    + i
                                                    + "]["
                                                    + j
                                                    + "] > "
                                                    + authenticatorArray[i][j].getAaid());
                                }
                            }
                        }

                        // Only one-element sets are considered, and the AAID is compared with
                        // userAuth ignoring case.
                        for (Authenticator[] au : authenticatorArray) {
                            if (au != null && au.length == 1 && au[0] != null) {
                                String aaid = au[0].getAaid();
                                // userAuth is read from the static field when the SDK calls back,
                                // not when authenticate was called.
                                if (userAuth.equalsIgnoreCase(aaid)) {
                                    // choose this authenticator, try to use this authenticator to
                                    // authenticate the user
                                    chooseAuthenticatorCallback.onChooseAuthenticatorComplete(au);
                                    return;
                                }
                            }
                        }

                        // no matching authenticator for choosing
                        chooseAuthenticatorCallback.onChooseAuthenticatorFailed(
                                "no matching authenticator for choosing");
                    }

                    // Unlike the silent step, the transaction and the SDK's display callback are
                    // both handed to the caller's displayer, which is left to answer the SDK.
                    @Override
                    public void displayTransaction(
                            Transaction fidoSdkTransaction,
                            IDisplayTransactionCallback fidoSdkDisplayCallback) {

                        transactionDisplayer.displayTransaction(
                                fidoSdkTransaction, fidoSdkDisplayCallback);
                    }

                    @Override
                    public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedUIAuthenticators) {}

                    // dataSend holds only the href and this response. The operation id and fidoId
                    // are not copied into it.
                    @Override
                    public void onUafAuthenticationComplete(String fidoAuthRespMsg) {

                        // populate data from fido sdk into dataSend
                        dataSend.setFidoAuthRespMsg(fidoAuthRespMsg);

                        // completed UAF operation, return the dataSend to caller
                        clientCallback.operationDone(dataSend);
                    }

                    // Failures are handled in three ways. A cancel in fingerprint mode retries in
                    // PIN mode. A lockout increases the counter for the current mode and is then
                    // reported. Every other error is reported unchanged.
                    @Override
                    public void onUafAuthenticationFailed(
                            com.qualevik.fido.client.sdk.core.Error fidoSdkError) {
                        //retry pin auth after cancel fingerprint auth
                        if(fidoSdkError.getCode() == com.qualevik.fido.client.sdk.core.Error.USER_CANCELLED.getCode() &&  userMode.equalsIgnoreCase(LOG_IN_MODE_FINGERPRINT)){
                            // The retry runs this whole method again with the same server data and
                            // callback. The readiness check, notifyUafResult and the status check
                            // therefore run again before the PIN prompt, and the fingerprint
                            // cancel itself is never reported. Because userMode becomes PIN, a
                            // second cancel is reported as an exception instead of starting
                            // another retry.
                            doFidoAuthenticationForLogin2(operationId,fidoId,dataFromServer,transactionDisplayer,LOG_IN_MODE_PIN,clientCallback);
                        }
                        else if(fidoSdkError.getCode() == com.qualevik.fido.client.sdk.core.Error.USER_LOCKOUT.getCode()) {
                            // This branch uses exact equals, while the PIN branch below ignores
                            // case. The counter is read from stored preferences with a default of
                            // 0 and written back plus one. A missing key therefore stores 1, and a
                            // stored 2 becomes 3.
                            if (userMode.equals(LOG_IN_MODE_FINGERPRINT)) {
                                // This reads and writes through the static mContext set by init,
                                // not through any parameter.
                                int currentFpCounter = SharedPreferencesHelper.loadInt("fingerprint_lock_counter", 0, mContext);
                                AppLog.info(LOG_TAG, "counter fp:" + currentFpCounter);
                                int advance = ++currentFpCounter;
                                SharedPreferencesHelper.saveInt("fingerprint_lock_counter", advance, mContext);
                                AppLog.info(LOG_TAG, "counter fp updated:" + advance);
                            } else if (userMode.equalsIgnoreCase(LOG_IN_MODE_PIN)) {
                                int currentPinCounter = SharedPreferencesHelper.loadInt("pin_lock_counter", 0, mContext);
                                AppLog.info(LOG_TAG, "counter pin:" + currentPinCounter);
                                int advance = ++currentPinCounter;
                                SharedPreferencesHelper.saveInt("pin_lock_counter", advance, mContext);
                                AppLog.info(LOG_TAG, "counter pin updated:" + advance);
                            }
                            AppLog.info("CallBack", "actioned");
                            // The lockout is still reported to the caller after the counter is
                            // saved, so the caller sees the same exception as for any other error.
                            clientCallback.operationException(new FidoOperationException(fidoSdkError.getCode(), fidoSdkError.getMessage()));
                        }else{
                            AppLog.info("CallBack", "actioned");
                            clientCallback.operationException(new FidoOperationException(fidoSdkError.getCode(), fidoSdkError.getMessage()));
                        }
                    }
                });
    }

    /**
     * This is the quick-login authentication step. The JWT, the service user id and the request
     * href go into ContinueQuickLoginDataSend before authenticate is called. The account is
     * matched by the decimal text of serviceUserId, and the authenticator must be a one-element
     * set with AAID "D409#0602". The completed object or the SDK error goes to clientCallback.
     */
    static void doFidoAuthenticationForQuickLogin(
            final long serviceUserId,
            StartQuickLoginDataReceive dataFromServer,
            final FidoOperationCallback<ContinueQuickLoginDataSend> clientCallback) {

        // sanity check
        if (!isFidoSdkReady()) {
            clientCallback.operationException(
                    new FidoOperationException(9999, "fido sdk not ready"));
            return;
        }

        // populate ContinuteLoginDataSend object - for later post to server
        final ContinueQuickLoginDataSend dataSend = new ContinueQuickLoginDataSend();
        // These fields are set before the SDK call, so the completion callback only needs to add
        // the response message.
        dataSend.setJwt(dataFromServer.getJwt());
        dataSend.setSrvUserId(serviceUserId);
        dataSend.setAuthReqHref(dataFromServer.getAuthReqHref());

        // start fido authentication
        _fidoSdk.authenticate(
                dataFromServer.getFidoAuthReqMsg(),
                new IUafAuthenticationCallback() {

                    @Override
                    public void chooseAccount(
                            AccountInfo[] accounts, IChooseAccountCallback chooseAccountCallback) {

                        // Null fails at once; an empty array reaches the "no matching account"
                        // failure.
                        if (accounts == null) {
                            // no account for choosing
                            chooseAccountCallback.onChooseAccountFailed(
                                    "no account available for choosing");
                            return;
                        }

                        if (DEBUG_MODE) {
                            AppLog.debug(
                                    LOG_TAG, "do fido authentication (silent) choose account:");
                            for (int i = 0; i < accounts.length; i++) {
                                AppLog.debug(
                                        LOG_TAG,
                                        "accountInfo[" + i + "] > " + accounts[i].getUserName());
                            }
                        }

                        // The id is turned into text with String.valueOf before comparison. For
                        // example, serviceUserId 42 matches only an account whose user name is
                        // "42".
                        for (AccountInfo ai : accounts) {
                            if (ai.getUserName() != null
                                    && ai.getUserName().equalsIgnoreCase(String.valueOf(serviceUserId))) {
                                chooseAccountCallback.onChooseAccountComplete(ai);
                                return;
                            }
                        }

                        // no matching account for choosing
                        chooseAccountCallback.onChooseAccountFailed(
                                "no matching account for choosing");
                    }

                    @Override
                    public void chooseAuthenticator(
                            Authenticator[][] authenticatorArray,
                            IChooseAuthenticatorCallback chooseAuthenticatorCallback) {

                        // Null fails at once; an empty array reaches the "no matching
                        // authenticator" failure.
                        if (authenticatorArray == null) {
                            // no authenticator for choosing
                            chooseAuthenticatorCallback.onChooseAuthenticatorFailed(
                                    "no authenticator available for choosing");
                            return;
                        }

                        if (DEBUG_MODE) {
                            AppLog.debug(
                                    LOG_TAG,
                                    "do fido authentication (silent) choose authenticator:");
                            for (int i = 0; i < authenticatorArray.length; i++) {
                                for (int j = 0; j < authenticatorArray[i].length; j++) {
                                    AppLog.debug(
                                            LOG_TAG,
                                            "authenticator["
                                                    + i
                                                    + "]["
                                                    + j
                                                    + "] > "
                                                    + authenticatorArray[i][j].getAaid());
                                }
                            }
                        }

                        // The rule is the same as in the silent login step: an exact one-element
                        // set with AAID "D409#0602", and the first such set wins.
                        for (Authenticator[] au : authenticatorArray) {
                            if (au != null
                                    && au.length == 1
                                    && au[0] != null
                                    && "D409#0602".equalsIgnoreCase(au[0].getAaid())) {
                                // choose this authenticator, try to use this authenticator to
                                // authenticate the user
                                chooseAuthenticatorCallback.onChooseAuthenticatorComplete(au);
                                return;
                            }
                        }

                        // no matching authenticator for choosing
                        chooseAuthenticatorCallback.onChooseAuthenticatorFailed(
                                "no matching authenticator for choosing");
                    }

                    // No transaction is displayed for quick login, and the SDK's display callback
                    // is not called.
                    @Override
                    public void displayTransaction(
                            Transaction transaction, IDisplayTransactionCallback iDisplayTransactionCallback) {}

                    @Override
                    public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedUIAuthenticators) {}

                    @Override
                    public void onUafAuthenticationComplete(String fidoAuthRespMsg) {

                        // populate ContinuteLoginDataSend object with fido response data
                        dataSend.setFidoAuthRespMsg(fidoAuthRespMsg);

                        // all ready for post to server, return the populated data
                        clientCallback.operationDone(dataSend);
                    }

                    // The SDK's error code and message are passed unchanged. Quick login has no
                    // retry and no lockout counting.
                    @Override
                    public void onUafAuthenticationFailed(
                            com.qualevik.fido.client.sdk.core.Error fidoSdkError) {
                        clientCallback.operationException(
                                new FidoOperationException(
                                        fidoSdkError.getCode(), fidoSdkError.getMessage()));
                    }
                });
    }

    /**
     * Hands the server's quick-login reply back to the SDK, then maps the status code. 1200 leads
     * to operationDone(null); any other value leads to an exception carrying the server's code and
     * message. getFidoRespCode must be non-null, because it is unboxed for both shortValue and
     * longValue.
     */
    static void doFidoPostAuthenticationForQuickLogin(
            ContinueQuickLoginDataReceive dataFromServer,
            final FidoOperationCallback<Void> clientCallback) {

        // sanity check
        if (!isFidoSdkReady()) {
            clientCallback.operationException(
                    new FidoOperationException(9999, "fido sdk not ready"));
            return;
        }

        // try to notify current progress
        _fidoSdk.notifyUafResult(
                dataFromServer.getFidoAuthRespMsg(), dataFromServer.getFidoRespCode().shortValue());

        // sanity check on fido code return by server
        if (dataFromServer.getFidoRespCode().longValue() != UAF_STATUS_CODE_OK) {
            // fido code does not match UAF_STATUS_CODE_OK, report exception
            clientCallback.operationException(
                    new FidoOperationException(
                            dataFromServer.getFidoRespCode().intValue(), dataFromServer.getFidoRespMsg()));
            // This returns only after the SDK has been notified, so the SDK learns about the
            // failure as well as the caller.
            return;
        }

        // The reply has no payload, so success is signalled with null.
        clientCallback.operationDone(null);
    }

    /**
     * Runs a silent request and a user request within one call, and fills the dataSend object
     * supplied by the caller. When isSilent is true, the silent request is answered first. Its
     * completion stores the silent response and starts the user request, which chooses between
     * FINGERPRINT_AAID and "D409#0302" by mode. When isSilent is false, only the user request
     * runs. Both request ids and the responses go into dataSend before operationDone.
     */
    public static void doFidoCombinedAuthentication(
            final DeregistrationRequestResponse dataFromServer,

            final String fidoId,
            final FidoOperationCallback<DeregistrationResponse> clientCallback,
            final String mode, final boolean isSilent, final DeregistrationResponse dataSend) {

        // sanity check
        if (!isFidoSdkReady()) {
            clientCallback.operationException(
                    new FidoOperationException(9999, "fido sdk not ready"));
            return;
        }

        // first pass uses the silent request, later passes the user authentication request
        String FidoAuth = dataFromServer.getSilentfidoAuthenticationRequest();
        String aaidcode = "D409#0602";
        if (!isSilent) {
            if (mode.equalsIgnoreCase(LOG_IN_MODE_PIN)) {
                aaidcode = "D409#0302";
            }
            FidoAuth = dataFromServer.getFidoAuthenticationRequest();
        }

        // An effectively final copy is required so the anonymous callback can read the AAID chosen
        // above.
        final String finalAaidcode = aaidcode;
        // The chosen AAID is logged at error level on every call.
        AppLog.error(LOG_TAG, "aaid code: " + finalAaidcode);
        _fidoSdk.authenticate(
                FidoAuth,
                new IUafAuthenticationCallback() {

                    @Override
                    public void chooseAccount(
                            AccountInfo[] accounts, IChooseAccountCallback chooseAccountCallback) {

                        // Account selection matches fidoId ignoring case, and the first non-null
                        // match wins, as in the other flows.
                        if (accounts == null) {
                            // no account for choosing
                            chooseAccountCallback.onChooseAccountFailed(
                                    "no account available for choosing");
                            return;
                        }

                        // In this flow the debug listing of accounts and authenticators is logged
                        // at error level, not debug level.
                        if (DEBUG_MODE) {
                            AppLog.error(
                                    LOG_TAG, "do fido authentication (silent) choose account:");
                            for (int i = 0; i < accounts.length; i++) {
                                AppLog.error(
                                        LOG_TAG,
                                        "accountInfo[" + i + "] > " + accounts[i].getUserName());
                            }
                        }

                        for (AccountInfo ai : accounts) {
                            if (ai.getUserName() != null
                                    && ai.getUserName().equalsIgnoreCase(fidoId)) {
                                chooseAccountCallback.onChooseAccountComplete(ai);
                                return;
                            }
                        }

                        // no matching account for choosing
                        chooseAccountCallback.onChooseAccountFailed(
                                "no matching account for choosing");
                    }

                    @Override
                    public void chooseAuthenticator(
                            Authenticator[][] authenticatorArray,
                            IChooseAuthenticatorCallback chooseAuthenticatorCallback) {

                        if (authenticatorArray == null) {
                            // no authenticator for choosing
                            chooseAuthenticatorCallback.onChooseAuthenticatorFailed(
                                    "no authenticator available for choosing");
                            return;
                        }

                        if (DEBUG_MODE) {
                            AppLog.error(
                                    LOG_TAG,
                                    "do fido authentication (silent) choose authenticator:");
                            for (int i = 0; i < authenticatorArray.length; i++) {
                                for (int j = 0; j < authenticatorArray[i].length; j++) {
                                    AppLog.error(
                                            LOG_TAG,
                                            "authenticator["
                                                    + i
                                                    + "]["
                                                    + j
                                                    + "] > "
                                                    + authenticatorArray[i][j].getAaid());
                                }
                            }
                        }

                        // Only one-element sets are compared with finalAaidcode. A match is logged
                        // with the AAID, the set length and the expected code before the set is
                        // chosen.
                        for (Authenticator[] au : authenticatorArray) {
                            if (au != null && au.length == 1 && au[0] != null) {
                                String aaid = au[0].getAaid();
                                if (finalAaidcode.equalsIgnoreCase(aaid)) {
                                    // choose this authenticator, try to use this authenticator to
                                    // authenticate the user
                                    AppLog.error(
                                            LOG_TAG,
                                            au[0].getAaid()
                                            + au.length
                                            + " match:"
                                            + finalAaidcode);
                                    chooseAuthenticatorCallback.onChooseAuthenticatorComplete(au);
                                    return;
                                }
                            }
                        }

                        // no matching authenticator for choosing
                        chooseAuthenticatorCallback.onChooseAuthenticatorFailed(
                                "no matching authenticator for choosing");
                    }

                    // On the non-silent pass this completion is the end of the operation. On the
                    // silent pass it begins the user authentication, so operationDone is only
                    // called later, from the nested callback.
                    @Override
                    public void onUafAuthenticationComplete(String fidoAuthRespMsg) {
                        // all ready for post to server, return the populated data
                        if (!isSilent) {
                            // Both request ids are copied from the server data, so the caller's
                            // object carries them whichever pass finished last.
                            dataSend.setFidoAuthenticationResponse(fidoAuthRespMsg);
                            dataSend.setAuthenticationRequestId(
                                    dataFromServer.getAuthenticationRequestId());
                            dataSend.setSilentRequestId(dataFromServer.getSilentauthenticationRequestId());
                            clientCallback.operationDone(dataSend);
                        } else {
                            // The silent response is stored in the same caller-supplied object, so
                            // the final operationDone returns the silent and user responses
                            // together.
                            dataSend.setFidoSilentResponse(fidoAuthRespMsg);
                            // This second authenticate starts from inside the first completion
                            // callback, and the readiness check does not run again.
                            _fidoSdk.authenticate(
                                    dataFromServer.getFidoAuthenticationRequest(),
                                    new IUafAuthenticationCallback() {

                                        @Override
                                        public void chooseAccount(
                                                AccountInfo[] accounts, IChooseAccountCallback chooseAccountCallback) {

                                            // Null fails at once; an empty array ends in the "no
                                            // matching account" failure below.
                                            if (accounts == null) {
                                                // no account for choosing
                                                chooseAccountCallback.onChooseAccountFailed(
                                                        "no account available for choosing");
                                                return;
                                            }

                                            if (DEBUG_MODE) {
                                                AppLog.debug(
                                                        LOG_TAG, "do fido authentication choose account:");
                                                for (int i = 0; i < accounts.length; i++) {
                                                    AppLog.debug(
                                                            LOG_TAG,
                                                            "accountInfo["
                                                                    + i
                                                                    + "] > "
                                                                    + accounts[i].getUserName());
                                                }
                                            }

                                            // The same fidoId match is used as for the silent
                                            // pass, so both passes must resolve to the same
                                            // account name.
                                            for (AccountInfo ai : accounts) {
                                                if (ai.getUserName() != null
                                                        && ai.getUserName().equalsIgnoreCase(fidoId)) {
                                                    chooseAccountCallback.onChooseAccountComplete(ai);
                                                    return;
                                                }
                                            }

                                            // no matching account for choosing
                                            chooseAccountCallback.onChooseAccountFailed(
                                                    "no matching account for choosing");
                                        }

                                        @Override
                                        public void chooseAuthenticator(
                                                Authenticator[][] authenticatorArray,
                                                IChooseAuthenticatorCallback chooseAuthenticatorCallback) {

                                            // Null fails at once; an empty array ends in the "no
                                            // matching authenticator" failure below.
                                            if (authenticatorArray == null) {
                                                // no authenticator for choosing
                                                chooseAuthenticatorCallback.onChooseAuthenticatorFailed(
                                                        "no authenticator available for choosing");
                                                return;
                                            }

                                            if (DEBUG_MODE) {
                                                AppLog.debug(
                                                        LOG_TAG, "do fido authentication choose authenticator:");
                                                for (int i = 0; i < authenticatorArray.length; i++) {
                                                    for (int j = 0; j < authenticatorArray[i].length; j++) {
                                                        AppLog.debug(
                                                                LOG_TAG,
                                                                "authenticator["
                                                                        + i
                                                                        + "]["
                                                                        + j
                                                                        + "] > "
                                                                        + authenticatorArray[i][j].getAaid());
                                                    }
                                                }
                                            }

                                            for (Authenticator[] au : authenticatorArray) {
                                                if (au != null && au.length == 1 && au[0] != null) {
                                                    String aaid = au[0].getAaid();
                                                    // PIN (any case) selects D409#0302; every other mode
                                                    // value selects FINGERPRINT_AAID.
                                                    String mAaidcode = FINGERPRINT_AAID;
                                                    if (mode.equalsIgnoreCase(LOG_IN_MODE_PIN)) {
                                                        mAaidcode = "D409#0302";
                                                    }
                                                    if (mAaidcode.equalsIgnoreCase(aaid)) {
                                                        // choose this authenticator, try to use this authenticator to
                                                        // authenticate the user
                                                        chooseAuthenticatorCallback.onChooseAuthenticatorComplete(au);
                                                        return;
                                                    }
                                                }
                                            }

                                            // no matching authenticator for choosing
                                            chooseAuthenticatorCallback.onChooseAuthenticatorFailed(
                                                    "no matching authenticator for choosing");
                                        }

                                        @Override
                                        public void displayTransaction(
                                                Transaction transaction, IDisplayTransactionCallback iDisplayTransactionCallback) {}

                                        @Override
                                        public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedUIAuthenticators) {}

                                        @Override
                                        public void onUafAuthenticationComplete(String fidoAuthRespMsg) {
                                            // This fills the same three fields as the non-silent
                                            // branch above and keeps the silent response stored
                                            // earlier.
                                            dataSend.setFidoAuthenticationResponse(fidoAuthRespMsg);
                                            dataSend.setAuthenticationRequestId(
                                                    dataFromServer.getAuthenticationRequestId());
                                            dataSend.setSilentRequestId(
                                                    dataFromServer.getSilentauthenticationRequestId());
                                            clientCallback.operationDone(dataSend);
                                        }

                                        @Override
                                        public void onUafAuthenticationFailed(
                                                com.qualevik.fido.client.sdk.core.Error fidoSdkError) {
                                            // Only fingerprint mode, compared with exact equals,
                                            // increases a counter here, by loading the stored
                                            // value with default 0 and saving it plus one. A PIN
                                            // lockout on this nested pass is reported without
                                            // counting.
                                            if(mode.equals(LOG_IN_MODE_FINGERPRINT)  && fidoSdkError.getCode() == com.qualevik.fido.client.sdk.core.Error.USER_LOCKOUT.getCode()){
                                                int currentFpCounter = SharedPreferencesHelper.loadInt("fingerprint_lock_counter", 0, mContext);
                                                AppLog.info(LOG_TAG, "counter fp:"+currentFpCounter);
                                                int advance =  ++currentFpCounter;
                                                SharedPreferencesHelper.saveInt("fingerprint_lock_counter", advance,mContext);
                                                AppLog.info(LOG_TAG, "counter fp updated:"+advance);
                                            }
                                            // A fingerprint cancel restarts the method with PIN
                                            // mode and isSilent false, so the silent request is
                                            // not repeated and the silent response already in
                                            // dataSend stays. A fingerprint lockout does not match
                                            // this condition, so after counting it falls to the
                                            // exception branch.
                                            if(fidoSdkError.getCode() == com.qualevik.fido.client.sdk.core.Error.USER_CANCELLED.getCode() && mode.equalsIgnoreCase(LOG_IN_MODE_FINGERPRINT) ){
                                                AppLog.info(LOG_TAG,"User canceled the fingerprint authentication");
                                                doFidoCombinedAuthentication(dataFromServer, fidoId, clientCallback, LOG_IN_MODE_PIN, false, dataSend);
                                            }else{
                                                clientCallback.operationException(
                                                        new FidoOperationException(
                                                                fidoSdkError.getCode(), fidoSdkError.getMessage()));
                                            }

                                        }
                                    });
                        }
                    }

                    // This handles failures of the first pass, whether silent or not. Only mode
                    // exactly "PIN" with a lockout increases the PIN counter. There is no cancel
                    // retry at this level, so cancelling a non-silent fingerprint pass is reported
                    // as an exception.
                    @Override
                    public void onUafAuthenticationFailed(
                            com.qualevik.fido.client.sdk.core.Error fidoSdkError) {
                        if(mode.equals(LOG_IN_MODE_PIN) && fidoSdkError.getCode() == com.qualevik.fido.client.sdk.core.Error.USER_LOCKOUT.getCode()){
                            int currentPinCounter = SharedPreferencesHelper.loadInt("pin_lock_counter", 0, mContext);
                            AppLog.info(LOG_TAG, "counter pin:"+currentPinCounter);
                            int advance =  ++currentPinCounter;
                            SharedPreferencesHelper.saveInt("pin_lock_counter", advance,mContext);
                            AppLog.info(LOG_TAG, "counter pin updated:"+advance);
                        }
                        clientCallback.operationException(
                                new FidoOperationException(
                                        fidoSdkError.getCode(), fidoSdkError.getMessage()));
                    }

                    // No transaction is displayed in either pass of the combined flow.
                    @Override
                    public void displayTransaction(
                            Transaction transaction, IDisplayTransactionCallback iDisplayTransactionCallback) {}

                    @Override
                    public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedUIAuthenticators) {}
                });
    }

    /**
     * This follows the same pattern as the quick-login post step, applied to the second login
     * step's server reply. The SDK is notified first; then 1200 leads to operationDone(null), and
     * any other code leads to an exception with the server's code and message.
     */
    public static void doFidoPostAuthenticationForLogin(
            ContinueLogin2DataReceive dataFromServer, final FidoOperationCallback<Void> clientCallback) {

        // sanity check
        if (!isFidoSdkReady()) {
            clientCallback.operationException(
                    new FidoOperationException(9999, "fido sdk not ready"));
            return;
        }


        // try to notify current progress
        _fidoSdk.notifyUafResult(dataFromServer.getFidoAuthRespMsg(), dataFromServer.getFidoRespCode().shortValue());

        // sanity check on fido code return by server
        if (dataFromServer.getFidoRespCode().longValue() != UAF_STATUS_CODE_OK) {
            // fido code does not match UAF_STATUS_CODE_OK, report exception
            clientCallback.operationException(
                    new FidoOperationException(
                            dataFromServer.getFidoRespCode().intValue(), dataFromServer.getFidoRespMsg()));
            return;
        }

        clientCallback.operationDone(null);
    }
    /**
     * Notifies the SDK of the server's registration result and rejects any code other than 1200.
     * On success, and on API 23 or higher, it then runs UpdateFingerPrint before reporting done.
     */
    static void doFidoPostRegistration(
            ContinueRegistrationDataReceive dataFromServer,
            final Context mContext,
            final FidoOperationCallback<Void> clientCallback) {

        // sanity check
        if (!isFidoSdkReady()) {
            clientCallback.operationException(
                    new FidoOperationException(9999, "fido sdk not ready"));
            return;
        }

        // try to notify current progress
        _fidoSdk.notifyUafResult(dataFromServer.getFidoRegRespMsg(), dataFromServer.getFidoRespCode().shortValue());

        // sanity check on fido code return by server
        if (dataFromServer.getFidoRespCode().longValue() != UAF_STATUS_CODE_OK) {
            // fido code does not match UAF_STATUS_CODE_OK, report exception
            clientCallback.operationException(
                    new FidoOperationException(
                            dataFromServer.getFidoRespCode().intValue(), dataFromServer.getFidoRespMsg()));
            return;
        }

        // after step 2 with server, update the fid hashing value for future check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // process is called before operationDone, so the caller hears of success only after it
            // returns. Below API 23 this step is skipped and done is reported at once.
            new UpdateFingerPrint(mContext,"default_key",true).process();
        }

        clientCallback.operationDone(null);
    }

    /**
     * Re-enrols both authenticators for the stored user, ignoring failures, then copies the server
     * user id and challenge href into ContinueRegistrationDataSend. It then runs the server's
     * registration request. The authenticator offered is FINGERPRINT_AAID, or "D409#0302" when
     * registration_mode equals "PIN" ignoring case, and the filled object or the SDK error goes to
     * clientCallback.
     */
    static void doFidoRegistration(
            StartRegistrationDataReceive dataFromServer,
            final String registration_mode,
            Context mContext,
            final FidoOperationCallback<ContinueRegistrationDataSend> clientCallback) {

        // sanity check
        if (!isFidoSdkReady()) {
            clientCallback.operationException(
                    new FidoOperationException(9999, "fido sdk not ready"));
            return;
        }

        // reenrol authenticator
        if (SharedPreferencesHelper.hasUserData(mContext)) {
            // The stored fidoId becomes the user name for both reenrol calls, and an empty access
            // code is passed with it.
            SharedPreferencesHelper.UserData ud = SharedPreferencesHelper.getUserData(mContext);

            // try to reenrol (accessCode = "")
            try {
                // The fingerprint and PIN re-enrolments are independent; an exception from either
                // is logged and registration still goes ahead.
                _fidoSdk.reenrol(FINGERPRINT_AAID, ud.getFidoId(), "");
                AppLog.info(LOG_TAG, "fingerprint authenticator re-enrolled");
            } catch (Exception e) {
                AppLog.info(
                        LOG_TAG,
                        "fingerprint reenrolled failed, user may not have reg this authenticator");
            }

            // try to reenrol (accessCode = "")
            try {
                _fidoSdk.reenrol("D409#0302", ud.getFidoId(), "");
                AppLog.info(LOG_TAG, "pin authenticator re-enrolled");
            } catch (Exception e) {
                AppLog.info(
                        LOG_TAG,
                        "pin reenrolled failed, user may not have reg this authenticator");
            }
        }

        // populate ContinuteLoginDataSend object - for later post to server
        final ContinueRegistrationDataSend dataSend = new ContinueRegistrationDataSend();
        // These fields are set before register is called, so the completion callback only adds the
        // SDK response.
        dataSend.setSrvUserId(dataFromServer.getSrvUserId());
        dataSend.setRegChalHref(dataFromServer.getRegChalHref());

        // start fido registration
        _fidoSdk.register(
                dataFromServer.getFidoRegReqMsg(),
                new IUafRegistrationCallback() {

                    @Override
                    public void chooseAuthenticator(
                            Authenticator[][] authenticatorArray,
                            IChooseAuthenticatorCallback chooseAuthenticatorCallback) {

                        // Null fails at once; an empty outer array reaches the "no matching
                        // authenticator" failure below.
                        if (authenticatorArray == null) {
                            // no authenticator for choosing
                            chooseAuthenticatorCallback.onChooseAuthenticatorFailed(
                                    "no authenticator available for choosing");
                            return;
                        }

                        if (DEBUG_MODE) {
                            AppLog.debug(LOG_TAG, "do fido registration choose authenticator:");
                            for (int i = 0; i < authenticatorArray.length; i++) {
                                for (int j = 0; j < authenticatorArray[i].length; j++) {
                                    AppLog.debug(
                                            LOG_TAG,
                                            "authenticator["
                                                    + i
                                                    + "]["
                                                    + j
                                                    + "] > "
                                                    + authenticatorArray[i][j].getAaid());
                                }
                            }
                            AppLog.error(LOG_TAG, "AAID: " + authenticatorArray.toString());
                        }

                        // Unlike the authentication flows, the set length is not checked. Only the
                        // first element of each set is compared, and the whole set is chosen when
                        // it matches.
                        for (Authenticator[] au : authenticatorArray) {
                            if (au != null && au[0] != null) {
                                String aaid = au[0].getAaid();

                                AppLog.error(LOG_TAG, "AAID id:" + aaid);
                                // The target is recomputed for each set from registration_mode.
                                // For example, "Pin" gives "D409#0302", while "FINGERPRINT" or any
                                // other value gives FINGERPRINT_AAID.
                                String aaidCode = FINGERPRINT_AAID;
                                if (registration_mode.equalsIgnoreCase(LOG_IN_MODE_PIN)) {
                                    aaidCode = "D409#0302";
                                }
                                if (aaidCode.equalsIgnoreCase(aaid)) {
                                    // choose this authenticator, try to use this authenticator to
                                    // authenticate the user
                                    chooseAuthenticatorCallback.onChooseAuthenticatorComplete(au);
                                    return;
                                }
                            }
                        }

                        // no matching authenticator for choosing
                        chooseAuthenticatorCallback.onChooseAuthenticatorFailed(
                                "no matching authenticator for choosing");
                    }

                    // The returned object holds the server user id, the challenge href and this
                    // response, ready for the next request to the server.
                    @Override
                    public void onUafRegistrationComplete(String fidoRegRespMsg) {

                        // populate ContinuteLoginDataSend object with fido response data
                        dataSend.setFidoRegRespMsg(fidoRegRespMsg);

                        // all ready for post to server, return the populated data
                        clientCallback.operationDone(dataSend);
                    }

                    // Registration failures are passed through with the SDK's code and message,
                    // with no retry.
                    @Override
                    public void onUafRegistrationFailed(
                            com.qualevik.fido.client.sdk.core.Error fidoSdkError) {
                        clientCallback.operationException(
                                new FidoOperationException(
                                        fidoSdkError.getCode(), fidoSdkError.getMessage()));
                    }

                    @Override
                    public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedUIAuthenticators){}
                });
    }

    /**
     * Needs API 23 or higher and the USE_FINGERPRINT permission before it asks
     * IsFingerPrintChangedTask. If that result is false, or the check was skipped, devices whose
     * lowercased manufacturer matches the literal below also run the device-specific task, and its
     * result is returned directly.
     */
    public static boolean fingerPrintChanged(Activity activity) {
        boolean fingerPrintChanged = false;
        try {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (ContextCompat.checkSelfPermission(activity.getApplicationContext(),
                            Manifest.permission.USE_FINGERPRINT)
                            == PackageManager.PERMISSION_GRANTED) {
                        IsFingerPrintChangedTask task = new IsFingerPrintChangedTask(activity);
                        fingerPrintChanged = task.process();
                    }


                }

            // matches performs a full regular-expression match, and since the literal has no
            // special characters this amounts to equality with the lowercased manufacturer name.
            if(!fingerPrintChanged && Build.MANUFACTURER.toLowerCase().matches("samsung")){
                IsFingerPrintChangedSamsungTask isFingerPrintChangedSamsungTask = new IsFingerPrintChangedSamsungTask(activity);
                return isFingerPrintChangedSamsungTask.process();
            }



        }catch (Exception e){
        }
        // Returns false when the API level is below 23 or the permission is missing and no
        // device-specific task ran or reported a change. It also returns false when an exception
        // was thrown before any task reported true.
        return fingerPrintChanged;
    }

    /**
     * Returns true only when an instance exists and reports itself initialised. A created instance
     * whose initialisation has not succeeded counts as not ready.
     */
    static private boolean isFidoSdkReady() {
        if (_fidoSdk == null) {
            // sdk not created
            return false;
        } else if (!_fidoSdk.isInitialised()) {
            // sdk not initialized
            return false;
        } else {
            // sdk created and initialized, return true
            return true;
        }
    }

    /**
     * Asks the SDK's discovery for its available authenticators and passes the array to the caller
     * as it is, with no filtering and no AAID matching.
     */
    static void listAvailableAuthenticator(
            final FidoOperationCallback<Authenticator[]> clientCallback) {

        // sanity check
        if (!isFidoSdkReady()) {
            clientCallback.operationException(
                    new FidoOperationException(9999, "fido sdk not ready"));
            return;
        }

        // dig out what authenticator is currently available with fido sdk
        Authenticator[] availableAuthenticators =
                _fidoSdk.discover().getAvailableAuthenticators();

        // done collecting information, return collected information
        clientCallback.operationDone(availableAuthenticators);
    }

    /**
     * Returns the context stored by the latest init call, or null if init has never run.
     */
    public static Context getContext() {
        return mContext;
    }

    /**
     * Delegates with an empty license key, so no license entry is added to the SDK configuration.
     */
    public static void init(final Context context, final FidoOperationCallback<Void> clientCallback) {
        init(context,clientCallback,"");
    }

    /**
     * Stores the context on every call, even when the SDK is already ready. The ready state is
     * checked once without the lock and again inside it, so a caller that finds the SDK
     * initialised gets operationDone at once. Otherwise a new SDK is created and initialised, and
     * the result arrives through the callback passed to initialise.
     */
    public static void init(final Context context, final FidoOperationCallback<Void> clientCallback, final String licenseKey ) {

        // keep a record of context
        mContext = context;

        // This fast path avoids taking the lock and never touches the SDK; the caller is told done
        // straight away.
        if (_fidoSdk != null && _fidoSdk.isInitialised()) {
            // already in operational state
            clientCallback.operationDone(null); // return done
            return;
        }

        // create fido sdk object
        synchronized (FidoOperation.class) {
            // The check is repeated inside the lock, because another thread may have finished
            // initialisation between the first check and taking the lock.
            if (_fidoSdk != null && _fidoSdk.isInitialised()) {
                // already in operational state
                clientCallback.operationDone(null); // return done
                return;
            }

            // create fido sdk instance
            _fidoSdk = FidoSdkFactory.getFidoSdk(context);

            // prepare config for initialising
            Bundle config = new Bundle();
            // The configuration limits native authenticators to embedded ones and asks the SDK to
            // ignore native clients, passing both values as strings.
            config.putString(
                    "com.qualevik.sdk.supportNativeAuthenticators", "EMBEDDED_ONLY");
            config.putString("com.qualevik.sdk.ignoreNativeClients", "true");
            // licenseKey must be non-null, because isEmpty is called on it. An empty key leaves
            // the license entry out of the configuration.
            if(!licenseKey.isEmpty()){
                config.putString("com.qualevik.sdk.license",licenseKey);

            }
            // SDK logging is always switched on, whatever value DEBUG_MODE has.
            config.putString("com.qualevik.sdk.log","true");
            // initialize SDK object
            _fidoSdk.initialise(
                    config,
                    new CustomCaptureFragmentFactory(),
                    new IUafInitialiseCallback() {

                        // Only this callback or the failure callback below tells the caller how
                        // initialisation ended; init itself returns before that.
                        @Override
                        public void onUafInitialiseComplete() {
                            // completed with initialization
                            // return done to caller
                            clientCallback.operationDone(null);
                        }

                        // The SDK's initialisation code and message are wrapped unchanged, and
                        // _fidoSdk keeps the instance that failed.
                        @Override
                        public void onUafInitialiseFailed(int errorCode, String errorMessage) {
                            // return error to caller
                            clientCallback.operationException(
                                    new FidoOperationException(errorCode, errorMessage));
                        }
                    });
        }
    }

    /**
     * Resets the SDK only when it is ready; otherwise it logs and returns. There is no caller
     * callback, so the outcome is visible only in the log: completion is logged and failure is
     * ignored.
     */
    public static void reset() {
        // sanity check
        if (!isFidoSdkReady()) {
            // no fido sdk to reset
            AppLog.error("SDK","SDK not ready##");
            return;
        }
        _fidoSdk.reset(new IUafDeregistrationCallback() {
            @Override
            public void onUafDeregistrationComplete() {
                AppLog.error("SDK","SDK reset");
            }

            @Override
            public void onUafDeregistrationFailed(int i, String s) {

            }
        });
    }

    /**
     * Returns true for API level 19 (KITKAT) and above. For example, API 18 returns false and API
     * 19 returns true. The context argument is not read.
     */
    static boolean minOsSupportChecking(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return true;
        }

        return false;
    }

    /**
     * Returns false below API 23 or when USE_FINGERPRINT is not granted. Otherwise it returns the
     * FingerprintManager's hardware-detection answer. Any exception is logged and turns the result
     * into false.
     */
    static boolean hasFingerPrintModule(Context context){

        boolean hasFP= false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager fpManager =
                        (FingerprintManager)
                                context.getSystemService(Context.FINGERPRINT_SERVICE);
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.USE_FINGERPRINT)
                        == PackageManager.PERMISSION_GRANTED) {
                    hasFP = fpManager.isHardwareDetected();
                }
            }
            return hasFP;
        }catch (Exception e){
            AppLog.info(LOG_TAG,"Fingerprint module retrive failed ");
            return hasFP;
        }
    }

    /**
     * Follows the same guards as hasFingerPrintModule, but reports whether at least one
     * fingerprint is enrolled. The result is false below API 23, without permission, or after an
     * exception.
     */
    static boolean hasEnrolledFingerPrint(Context context){

        boolean hasFP= false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager fpManager =
                        (FingerprintManager)
                                context.getSystemService(Context.FINGERPRINT_SERVICE);
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.USE_FINGERPRINT)
                        == PackageManager.PERMISSION_GRANTED) {
                    hasFP = fpManager.hasEnrolledFingerprints();
                }
            }
            return hasFP;
        }catch (Exception e){
            AppLog.info(LOG_TAG,"Fingerprint module retrive failed ");
            return hasFP;
        }
    }

    /**
     * This queue is refilled by doDeregistration and emptied one entry at a time by
     * deregisterNextAuthenticator. The chain reads whichever list the field holds when each
     * callback runs.
     */
    static List<AuthenticatorInfo> authsToDeactivate;
    /**
     * The server status codes from every post step are compared as long against this value.
     */
    private static final int UAF_STATUS_CODE_OK = 1200;
    /**
     * Holds the mode from the latest doFidoAuthenticationForLogin2 call. That method's failure
     * callback reads it to decide between a retry and lockout counting.
     */
    static String userMode;
    /**
     * Holds the AAID derived from userMode. The second login step's authenticator chooser compares
     * against it.
     */
    static String userAuth;



}

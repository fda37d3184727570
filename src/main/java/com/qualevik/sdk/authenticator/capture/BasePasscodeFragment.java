package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.sdk.authenticator.AuthenticatorInstance;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.loader.AttemptCounter;
import com.qualevik.sdk.authenticator.srp.SrpSession;
import com.qualevik.sdk.authenticator.srp.SrpSessionFactory;
import com.qualevik.sdk.authenticator.storage.StoreFactory;
import com.lambdaworks.crypto.SCrypt;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Capture fragment for the passcode authenticator.
 *
 * The capture user interface may use the
 * {@link #setPasscodeRestrictionsManager setPasscodeRestrictionsManager}
 * method to override the default passcode validation code.  The default
 * validation consults the extensions presented to the SDK.
 * <table>
 * 	<tr><td>length.min</td><td>Used to determine the minimum length of the
 * 			passcode that the user may enter.</td></tr>
 * 	<tr><td>length.max</td><td>Used to determine the maximum length of the
 * 			passcode that the user may enter.</td></tr>
 * 	<tr><td>type</td><td>Used to determine whether the passcode is
 * 			NUMERIC or ALPHANUMERIC.</td></tr>
 * 	<tr><td>weakcodes</td><td>Supplies the passcodes that are to be
 * 			disallowed.</td></tr>
 * </table>
 *
 * There are three core actions:
 * <ul>
 *     <li><code>ENROLMENT</code> registers a new passcode.</li>
 *     <li><code>VERIFICATION</code> authenticates the entered passcode.</li>
 *     <li><code>RE-ENROLMENT</code> verifies the current passcode and
 *     registers a replacement passcode.</li>
 * </ul>
 */
public abstract class BasePasscodeFragment extends CaptureFragment {

    /**
     * Used to capture the result of the passcode authentication.
     *
     * MATCH_ON_SERVER => the capture will continue in a server loop that uses the
     * ADOS protocol.
     *
     * EMPTY_PASSCODE => no passcode was entered.
     *
     * NO_MATCH => the entered passcode did not match the one saved locally.
     *
     * MATCH => the entered passcode matches the one saved locally
     *
     * MATCH_FAILED => an error occurred.
     */
    protected enum PasscodeResult {
        /**
         * The declared order is part of the reported data. checkPasscode sends NO_MATCH.ordinal()
         * (2) as errorCode, so reordering changes that value.
         */
        MATCH_ON_SERVER,
        EMPTY_PASSCODE,
        NO_MATCH,
        MATCH,
        MATCH_FAILED
    };

    /**
     * Installed by readExtensions before createView builds the interface.
     */
    private CaptureInputHandler passcodeRestrictions;
    /**
     * Kept after an SRP exchange so validateAdosSuccessResponse can check mutual authentication.
     * It stays null for local checks, and then validation passes.
     */
    private SrpSession srpSession;
    private CaptureDelay fragmentFinishDelay = CaptureDelay.DEFAULT;

    /**
     * STANDARD authenticators are rejected. Otherwise the current passcode's credential is
     * computed with false and the replacement's with true. Both go in one request, replacement
     * first, current second.
     */
    private void reenrolAfterVerify(String current, String reenrol)
            throws Exception {
        if (getType() == AuthenticatorInstance.AuthenticatorType.STANDARD) {
            throw new UnsupportedOperationException ("Standard authenticator does " +
                    "not support verify and reenrol");
        }

        srpSession = SrpSessionFactory.create(getAuthenticatorId());
        byte[] currentCredential = srpSession.computeCredential(current, getExtensions(), false);

        // need to complete the capture and send because
        // we are authenticating before enrolling.
        completeCaptureAndRegisterKeys(
                srpSession.computeCredential(reenrol, getExtensions(), true),
                currentCredential,
                getRegistrationCompleteMessageId(),
                getRegistrationFailedMessageId(),
                getFragmentFinishDelay());
    }

    /**
     * A STANDARD authenticator keeps a local scrypt record and sends nothing. Other types send an
     * SRP credential computed with true.
     */
    private void enrollPasscodeKeys(String passcode) throws Exception {
        if (getType() == AuthenticatorInstance.AuthenticatorType.STANDARD) {
            storeScryptHash(passcode);
            completeRegistration(getRegistrationCompleteMessageId(),
                    getRegistrationFailedMessageId(),
                    getFragmentFinishDelay());
        } else {
            srpSession = SrpSessionFactory.create(getAuthenticatorId());
            completeCaptureAndRegisterKeys(
                    srpSession.computeCredential(passcode, getExtensions(), true),
                    getRegistrationCompleteMessageId(),
                    getRegistrationFailedMessageId(),
                    getFragmentFinishDelay());
        }
    }

    private boolean matchesPasscode(String passcode) throws Exception {
        // A value under daon.passcode is compared as plain text first. If it is absent or
        // different, the scrypt record is checked.
        String storedPasscode = StoreFactory.getUserStore(getContext(), getAuthenticatorId()).getValue("daon.passcode");
        if (storedPasscode != null) {
            if (passcode.equals(storedPasscode)) {
                return true;
            }
        }

        // stored value is the 64 byte salt followed by the 32 byte scrypt hash
        String storedScrypt = StoreFactory.getUserStore(getContext(), getAuthenticatorId()).getValue("daon.passcode2");
        // The scrypt parameters (N 64, r 4, p 1, 32-byte output) and the 64+32 layout must match
        // storeScryptHash, or stored records never match. A decoded value shorter than 96 bytes
        // makes arraycopy throw, and the exception reaches authenticatePasscode.
        if (storedScrypt != null) {
            byte[] savedHash = Base64.decode(storedScrypt, Base64.DEFAULT);
            byte[] saved = new byte[64];
            byte[] storedHash = new byte[32];
            System.arraycopy(savedHash, 0, saved, 0, 64);
            System.arraycopy(savedHash, 64, storedHash, 0, 32);
            byte[] enterdHash = SCrypt.scrypt(passcode.getBytes(), saved, 64, 4, 1, 32);
            // The whole 32-byte hash is compared; a difference in any byte is a mismatch.
            return Arrays.equals(storedHash, enterdHash);
        }

        return false;
    }

    /**
     * Each enrolment draws a new random 64-byte salt, so equal passcodes give different records.
     * 64 + 32 = 96 bytes, which Base64 turns into 128 characters (the DEFAULT flag also adds line
     * breaks). Decoding with flag 0 ignores those breaks.
     */
    private void storeScryptHash(String passcode) throws Exception {
        byte[] saved = new byte[64];
        SecureRandom srnd = new SecureRandom();
        srnd.nextBytes(saved);
        byte[] scryptHash = SCrypt.scrypt(passcode.getBytes(), saved, 64, 4, 1, 32);
        byte[] hash = new byte[saved.length + scryptHash.length];
        System.arraycopy(saved, 0, hash, 0, saved.length);
        System.arraycopy(scryptHash, 0, hash, saved.length, scryptHash.length);
        String hashBase64 = Base64.encodeToString(hash, Base64.DEFAULT);
        StoreFactory.getUserStore(getContext(), getAuthenticatorId()).putValue("daon.passcode2", hashBase64);
    }

    /**
     * Event handler used to verify the entered passcode.
     *
     * @param passcode Passcode used to verify the transaction.
     * @return A value from the
     * {@link #PasscodeResult PasscodeResult} enumeration indicating
     * how the authentication of the passcode was performed.
     */
    protected PasscodeResult authenticatePasscode(String passcode) {
        // If checkPasscode throws, the capture is failed with 2001 and MATCH_FAILED is returned.
        PasscodeResult result = PasscodeResult.MATCH_FAILED;
        try {
            result = checkPasscode(passcode);
        } catch (Exception ex) {
            reportCaptureFailed(ex, getAuthenticationFailedMessageId());
            captureFailed(2001,
                    ex.getLocalizedMessage(), getFragmentFinishDelay());
        }
        return result;
    }

    /**
     * Used to load the string resource that is to be used to report that the
     * capture successfully authenticated the passcode.
     *
     * @return The passcode verification complete string resource identifier.
     */
    protected int getAuthenticationCompleteMessageId() {
        return R.string.passcode_verify_complete;
    }

    /**
     * Used to load the string resource that is to be used to report that an error
     * occurred during authentication of the passcode.
     *
     * @return The passcode verification failure string resource identifier.
     */
    protected int getAuthenticationFailedMessageId() {
        return R.string.passcode_verify_failed;
    }

    @Override
    protected String getCounterStorageId() {
        // The same literal is passed to AttemptCounter.reset in checkPasscode. Both must stay
        // equal, or a match will not clear the failure count.
        return "PREFS_DAON_PasscodeCounter";
    }

    /**
     * Used to report the delay to apply when the fragment is to finish.
     *
     * @return The delay before the fragment finishes.
     */
    public CaptureDelay getFragmentFinishDelay() {
        return fragmentFinishDelay;
    }

    /**
     * Used to return a reference to the current passcode input validator.
     *
     * @return The passcode input verifier.
     */
    protected CaptureInputHandler getPasscodeRestrictionsManager() {
        return passcodeRestrictions;
    }

    /**
     * Used to load the string resource that is to be used to report that the
     * capture successfully created credentials for the authenticator.
     *
     * @return The passcode registration complete string resource identifier.
     */
    protected int getRegistrationCompleteMessageId() {
        return R.string.passcode_enroll_complete;
    }

    /**
     * Used to load the string resource that is to be used when there is
     * a failure to register a new passcode.
     *
     * @return The passcode registration failed string resource identifier.
     */
    protected int getRegistrationFailedMessageId() {
        return R.string.passcode_enroll_failed;
    }

    /**
     * Core life cycle method called when the fragment is to be created.
     * This method calls two specific methods that are used to configure
     * and build the user interface.
     *
     * <ol>
     *     <li>The call back method {@link #readExtensions} is called to load
     *     parameters from the <code>extensions</code>.</li>
     *     <li>The call back method {@link #createView createView()}
     *     is called last to build the user interface.</li>
     * </ol>
     *
     * @param inflater The layout inflater to use to build the view.
     * @param container The parent view for the user interface.
     * @param savedInstanceState When the fragment is being recreated after a
     *                           destruction, this parameter is the data
     *                           most recently provided by
     *                           {@link #onSaveInstanceState}.
     *                           Otherwise <code>null</code>
     * @return The user interface, if required.
     * @see #createView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: createView may rely on the restrictions manager installed by
        // readExtensions.
        readExtensions();
        return createView(inflater, container, savedInstanceState);
    }

    /**
     * Used to load any parameters specific to the passcode authenticator.
     * After this completes, the build user interface callback is made.
     * By default this installs the default passcode restrictions manager.
     *
     * @see #createView createView()
     */
    protected void readExtensions() {
        setPasscodeRestrictionsManager(new DefaultPasscodeRestrictions(this));
    }

    /**
     * Used to register the passcode.  For a standard authenticator the
     * passcode hash is stored locally; otherwise the SRP credential is
     * sent as part of the request.
     *
     * @param passcode Passcode supplied by the event handler.
     * @return <code>true</code> if the passcode was accepted;
     * <code>false</code> an error occurred.
     */
    protected boolean registerPasscode(String passcode) {
        try {
            reportRegistrationInProgress();
            enrollPasscodeKeys(passcode);
            return true;
        } catch (Exception ex) {
            // report the failure and fail the capture
            reportCaptureFailed(ex, getRegistrationFailedMessageId());
            // 2002 marks a registration failure; false tells the caller not to continue.
            captureFailed(2002, ex.getLocalizedMessage(), getFragmentFinishDelay());
            return false;
        }
    }

    /**
     * Shows the message reporting that the passcode is being verified.
     */
    protected void reportAuthenticationInProgress() {
        showMessage(R.string.passcode_verify, false);
    }

    /**
     * Shows the message reporting that the passcode is being registered.
     */
    protected void reportRegistrationInProgress() {
        showMessage(R.string.passcode_enroll, false);
    }

    /**
     * Used to set the delay to apply when the fragment is to finish.
     *
     * @param value The finish delay.
     */
    public void setFragmentFinishDelay(CaptureDelay value) {
        fragmentFinishDelay = value;
    }

    /**
     * Used to set the API implementation used check that the passcode input
     * matches the restrictions imposed in the extensions.  An alternate
     * implementation of this method may be provided to change the default
     * behaviour.
     *
     * @param value The value that is to be set.
     */
    protected void setPasscodeRestrictionsManager(CaptureInputHandler value) {
        this.passcodeRestrictions = value;
    }

    /**
     * As this is SRP passcode, the entire response to the authentication has to
     * be validated according to the SRP protocol.  This method is called
     * by the authentication flow to validate the response before the fragment
     * finishes.
     *
     * @param adosResponse Value received from the server.
     * @return <code>true</code> if the response is valid; otherwise <code>false</code>
     */
    @Override
    protected boolean validateAdosSuccessResponse(Bundle adosResponse) {
        // Without an SRP session there is nothing to check, so the response is accepted. On
        // failure the bundle's authStatusCode is overwritten with "1004".
        if(srpSession != null && !srpSession.verifyMutualAuthentication(getExtensions(), adosResponse)) {
            Log.e("DAON", "SRP passcode mutual authentication failed");
            adosResponse.putString("authStatusCode", "1004");
            return false;
        }
        return true;
    }

    /**
     * Verifies the current passcode and registers a replacement passcode
     * in the same request.
     *
     * @param current The current passcode.
     * @param reenrol The replacement passcode.
     * @return <code>true</code> if the operation was successful;
     * <code>false</code> if an error occurred.
     */
    protected boolean verifyAndReenrolPasscode(String current, String reenrol) {
        try {
            reportRegistrationInProgress();
            reenrolAfterVerify(current, reenrol);
            return true;
        } catch (Exception ex) {
            // report the failure and fail the capture
            reportCaptureFailed(ex, getRegistrationFailedMessageId());
            captureFailed(2002,
                    ex.getLocalizedMessage(), getFragmentFinishDelay());
            return false;
        }
    }

    /**
     * Used to build the user interface components required
     * to support the passcode authenticator.
     *
     * @param inflater The layout inflater to use to create the user interface.
     * @param container The parent view' container.
     * @param savedInstanceState When the user interface is being re-created,
     *                           contains the most recently supplied
     *                           information from
     *                           {@link #onSaveInstanceState}
     * @return The user interface implementation.
     */
    protected abstract View createView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState);

    private PasscodeResult checkPasscode(String current) throws Exception {
        // Null or empty input returns EMPTY_PASSCODE without counting a failed attempt.
        if (current == null || current.length() == 0) {
            return PasscodeResult.EMPTY_PASSCODE;
        }

        // ADOS sends the SRP credential computed with false, and the server decides the match, so
        // no local counter is touched.
        if (getType() == AuthenticatorInstance.AuthenticatorType.ADOS) {
            reportAuthenticationInProgress();
            srpSession = SrpSessionFactory.create(getAuthenticatorId());
            byte[] currentCredential = srpSession.computeCredential(current, getExtensions(), false);
            completeCaptureAndRegisterKeys(
                    currentCredential,
                    getAuthenticationCompleteMessageId(),
                    getAuthenticationFailedMessageId(),
                    getFragmentFinishDelay());
            return PasscodeResult.MATCH_ON_SERVER;
        } else {
            if (matchesPasscode(current)) {
                // A local match clears the failed-attempt counter before completing.
                AttemptCounter.reset(getContext(), "PREFS_DAON_PasscodeCounter");
                completeCaptureAndRegisterKeys(
                        getAuthenticationCompleteMessageId(),
                        getAuthenticationFailedMessageId(),
                        getFragmentFinishDelay());
                return PasscodeResult.MATCH;
            }

            // A mismatch counts a failure, with errorCode 2, and may lock the authenticator.
            Bundle extension = new Bundle();
            extension.putInt("errorCode", PasscodeResult.NO_MATCH.ordinal());
            incrementFailuresAndCheckForLock(extension, getFragmentFinishDelay());

            return PasscodeResult.NO_MATCH;
        }
    }
}

/*
 * Produces offline one-time passwords without UI unless the caller sets otpTransactionUI. register
 * starts an OtpGenerator session and merges its output into the result bundle before background
 * registration. Silent verify generates an OTP into the same result bundle and completes the
 * request at once. Enrolment counts as present when the user store holds the OTP data file, which
 * reset and enrolment deletion remove.
 */
package com.qualevik.sdk.authenticator.authenticators;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.AuthenticatorInstance;
import com.qualevik.sdk.authenticator.UiClassProvider;
import com.qualevik.sdk.authenticator.capture.BarcodeCaptureFragment;
import com.qualevik.sdk.authenticator.policy.BasePolicy;
import com.qualevik.sdk.authenticator.loader.BundleUtils;
import com.qualevik.sdk.authenticator.otp.OtpGenerator;
import com.qualevik.sdk.authenticator.storage.StoreFactory;

public class OfflineOtpAuthenticator extends SilentAuthenticator {

    /**
     * Authenticator key.
     * <p>This key uniquely identifies the authenticator.</p>
     */
    static final String OTP_DESCRIPTION = "c9c8b326-1238-11e8-b642-0ed5f89f718b";

    static final String OTP_TYPE = "Daon Offline OTP";

    public OfflineOtpAuthenticator(Context context, UiClassProvider uiClassProvider) {
        super(context, uiClassProvider);
    }

    @Override
    protected boolean isUiRequested(Bundle args) {
        // UI is off by default, so both register and verify take the silent path unless args set
        // this flag to true.
        return BundleUtils.getBoolean(args, "otpTransactionUI", false);
    }

    /**
     * This override always registers silently and never calls the base register, whatever
     * isUiRequested returns.
     */
    @Override
    public String register(String accountId, Bundle args, AuthenticatorInstance.AuthEventListener listener) throws Exception {

        // The user key is registered only before the first enrolment, while the OTP data file
        // doesn't exist yet.
        if(!hasEnrolledKeys()) {
            StoreFactory.registerUserKey(getContext(), getDescription(), getKeyStoreOrder(args));
        }

        // initRequest runs before the session output is written into the result bundle.
        initRequest(accountId, args, listener);

        OtpGenerator generator = new OtpGenerator();
        // The session output must be in the result bundle before registerInBackground runs, so
        // that background registration can use it.
        getResultBundle().putAll(generator.startSession(getContext(), getDescription(), args));

        registerInBackground();

        return nextInstanceId();
    }

    @Override
    protected Class<?> getDefaultAuthenticationFragmentClass() {
        return BarcodeCaptureFragment.class;
    }

    @Override
    protected Class<?> getDefaultControllerClass() {
        return BasePolicy.class;
    }

    @Override
    protected Class<?> getDefaultRegistrationFragmentClass() {
        return BarcodeCaptureFragment.class;
    }

    @Override
    protected String[] getProtectedFileNames() {
        return new String[] {
            "daon.otp.data",
        };
    }

    @Override
    public void reset() throws Exception {
        super.reset();
        StoreFactory.getUserStore(getContext(), getDescription()).delete("daon.otp.data");
    }

    @Override
    public boolean updateCredential(String keyId, String keyStoreOrder, boolean deleteEnrolment) throws Exception {
        if(deleteEnrolment) {
            StoreFactory.getUserStore(getContext(), getDescription()).delete("daon.otp.data");
        }
        return super.updateCredential(keyId, keyStoreOrder, deleteEnrolment);
    }

    @Override
    protected boolean hasEnrolledKeys() throws Exception {
        // Enrolment is decided only by whether the OTP data file exists in this authenticator's
        // user store.
        return StoreFactory.getUserStore(getContext(), getDescription()).exists("daon.otp.data");
    }

    @Override
    public AuthenticatorInstance.VerificationFactor getVerificationFactor() {
        return AuthenticatorInstance.VerificationFactor.OTP;

    }

    @Override
    public String verify(AuthenticatorInstance.NameValuePair[] data, Bundle args, AuthenticatorInstance.AuthEventListener listener) throws Exception {

        // With UI requested, the base verify flow runs; otherwise the OTP is generated here.
        if(isUiRequested(args)) {
            return super.verify(data, args, listener);
        } else {
            // When preparation fails, no OTP is generated and only a new instance id is returned.
            if(!prepareSilentAuth(data, args, listener)) {
                return nextInstanceId();
            }

            OtpGenerator generator = new OtpGenerator();
            // The generated data is merged into the result bundle, and the request is completed
            // with code 0 and no message.
            Bundle otpData = generator.generateOtp(getContext(), getDescription(), args, null);

            getResultBundle().putAll(otpData);
            completeRequest(false, 0, null);
            return nextInstanceId();
        }
    }

    @Override
    public AuthenticatorInstance.KeyStorage getSecurityLevel() {
        return AuthenticatorInstance.KeyStorage.SOFTWARE;
    }

    @Override
    public String getName() {
        return OTP_TYPE;
    }

    @Override
    public String getDescription() {
        return OTP_DESCRIPTION;
    }

    @Override
    public int getVersionCode() {
        return 1;
    }

    @Override
    public String getVendor() {
        return "Daon Offline OTP Authenticator";
    }

}

/*
 * Passcode authenticator whose credential is held in the user store under two alternative file
 * names. Enrolment counts as present if either file exists. reset removes both files, the
 * weak-code list and the passcode attempt counter. updateCredential and onKeyRemoved remove only
 * the two passcode files. It is always enabled, and the base class supplies the capture flow
 * through the fragment and ExtendedPolicy classes given here.
 */
package com.qualevik.sdk.authenticator.authenticators;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qualevik.sdk.authenticator.AuthenticatorInstance;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.UiClassProvider;
import com.qualevik.sdk.authenticator.base.BaseAuthenticator;
import com.qualevik.sdk.authenticator.capture.PasscodeCaptureFragment;
import com.qualevik.sdk.authenticator.capture.PasscodeRegistrationFragment;
import com.qualevik.sdk.authenticator.policy.ExtendedPolicy;
import com.qualevik.sdk.authenticator.loader.AttemptCounter;
import com.qualevik.sdk.authenticator.storage.SecureStore;
import com.qualevik.sdk.authenticator.storage.StoreFactory;

public class PasscodeAuthenticator extends BaseAuthenticator {

    /**
     * Authenticator key.
     * <p>This key uniquely identifies the authenticator.</p>
     */
    static final String PASSCODE_DESCRIPTION = "f152a4f9-20c0-48e5-83a8-4b844317e99c";

    static final String PASSCODE_TYPE = "Daon Passcode";

    public PasscodeAuthenticator(Context context, UiClassProvider uiClassProvider) {
        super(context, uiClassProvider);
    }

    @Override
    protected Class<?> getDefaultAuthenticationFragmentClass() {
        return PasscodeCaptureFragment.class;
    }

    @Override
    protected Class<?> getDefaultControllerClass() {
        return ExtendedPolicy.class;
    }

    @Override
    protected Class<?> getDefaultRegistrationFragmentClass() {
        return PasscodeRegistrationFragment.class;
    }

    @Override
    protected String[] getProtectedFileNames() {
        // The weak-code list is protected together with both passcode files, but only reset
        // deletes it.
        return new String[] {
            "daon.passcode", "daon.passcode2",
            "weak.codes"
        };
    }

    @Override
    public void reset() throws Exception {
        super.reset();
        // The base reset runs first; the three files and the attempt counter are cleared after it.
        SecureStore store = StoreFactory.getUserStore(getContext(), getDescription());
        store.delete("daon.passcode");
        store.delete("daon.passcode2");
        store.delete("weak.codes");
        AttemptCounter.remove(getContext(), "PREFS_DAON_PasscodeCounter");
    }

    @Override
    public Bitmap getIcon() {
        return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_authenticator_pin);
    }

    @Override
    public boolean updateCredential(String keyId, String keyStoreOrder, boolean deleteEnrolment) throws Exception {
        // Only the two passcode files are deleted, and only on request; the weak-code list is
        // kept.
        if(deleteEnrolment) {
            SecureStore store = StoreFactory.getUserStore(getContext(), getDescription());
            store.delete("daon.passcode");
            store.delete("daon.passcode2");
        }
        // The attempt counter is reset on every credential update, even when the enrolment is
        // kept.
        AttemptCounter.remove(getContext(), "PREFS_DAON_PasscodeCounter");
        return super.updateCredential(keyId, keyStoreOrder, deleteEnrolment);
    }

    @Override
    protected boolean hasEnrolledKeys() throws Exception {
        SecureStore store = StoreFactory.getUserStore(getContext(), getDescription());
        // Either file alone counts as an enrolment, so both must be deleted to make the
        // authenticator unenrolled.
        return store.exists("daon.passcode") || store.exists("daon.passcode2");
    }

    @Override
    protected void onKeyRemoved() throws Exception {
        // Deletes the same two files as updateCredential but leaves the attempt counter as it is.
        SecureStore store = StoreFactory.getUserStore(getContext(), getDescription());
        store.delete("daon.passcode");
        store.delete("daon.passcode2");
    }

    @Override
    public AuthenticatorInstance.VerificationFactor getVerificationFactor() {
        return AuthenticatorInstance.VerificationFactor.PASSCODE;
    }

    @Override
    public AuthenticatorInstance.KeyStorage getSecurityLevel() {
        return AuthenticatorInstance.KeyStorage.SOFTWARE;
    }

    @Override
    public boolean isEnabled() {
        // Always enabled, since no device hardware is needed.
        return true;
    }

    @Override
    public String getName() {
        return PASSCODE_TYPE;
    }

    @Override
    public String getDescription() {
        return PASSCODE_DESCRIPTION;
    }

    @Override
    public int getVersionCode() {
        return 2;
    }

    @Override
    public String getVendor() {
        return "Daon Passcode Authenticator";
    }

}

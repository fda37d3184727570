/*
 * Pattern authenticator whose drawn pattern is stored in the user store under one of two file
 * names. Enrolment counts as present if either exists. reset, updateCredential with deletion, and
 * onKeyRemoved delete both files. reset and every updateCredential call also clear the pattern
 * attempt counter. The base class drives capture through the pattern fragments and WeakCodePolicy
 * given here.
 */
package com.qualevik.sdk.authenticator.authenticators;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qualevik.sdk.authenticator.AuthenticatorInstance;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.UiClassProvider;
import com.qualevik.sdk.authenticator.base.BaseAuthenticator;
import com.qualevik.sdk.authenticator.capture.PatternCaptureFragment;
import com.qualevik.sdk.authenticator.capture.PatternRegistrationFragment;
import com.qualevik.sdk.authenticator.policy.WeakCodePolicy;
import com.qualevik.sdk.authenticator.loader.AttemptCounter;
import com.qualevik.sdk.authenticator.storage.SecureStore;
import com.qualevik.sdk.authenticator.storage.StoreFactory;

public class PatternAuthenticator extends BaseAuthenticator {

    /**
     * Authenticator key.
     * <p>This key uniquely identifies the authenticator.</p>
     */
    static final String PATTERN_DESCRIPTION = "3db50d11-e0a8-4f34-9e49-7eb0399bc7c9";

    static final String PATTERN_TYPE = "Daon Pattern";

    public PatternAuthenticator(Context context, UiClassProvider uiClassProvider) {
        super(context, uiClassProvider);
    }

    @Override
    protected Class<?> getDefaultAuthenticationFragmentClass() {
        return PatternCaptureFragment.class;
    }

    @Override
    protected Class<?> getDefaultControllerClass() {
        return WeakCodePolicy.class;
    }

    @Override
    protected Class<?> getDefaultRegistrationFragmentClass() {
        return PatternRegistrationFragment.class;
    }

    @Override
    protected String[] getProtectedFileNames() {
        return new String[] {
            "daon.pattern", "daon.pattern2"
        };
    }

    @Override
    public void reset() throws Exception {
        super.reset();
        // The base reset runs first; then both pattern files and the attempt counter are cleared.
        SecureStore store = StoreFactory.getUserStore(getContext(), getDescription());
        store.delete("daon.pattern");
        store.delete("daon.pattern2");
        AttemptCounter.remove(getContext(), "PREFS_DAON_PatternCounter");
    }

    @Override
    public Bitmap getIcon() {
        return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_authenticator_pattern);
    }

    @Override
    public boolean updateCredential(String keyId, String keyStoreOrder, boolean deleteEnrolment) throws Exception {
        // The files are deleted only when the enrolment itself is removed.
        if(deleteEnrolment) {
            SecureStore store = StoreFactory.getUserStore(getContext(), getDescription());
            store.delete("daon.pattern");
            store.delete("daon.pattern2");
        }
        // The attempt counter is reset on every credential update, even when the enrolment is
        // kept.
        AttemptCounter.remove(getContext(), "PREFS_DAON_PatternCounter");
        return super.updateCredential(keyId, keyStoreOrder, deleteEnrolment);
    }

    @Override
    protected boolean hasEnrolledKeys() throws Exception {
        SecureStore store = StoreFactory.getUserStore(getContext(), getDescription());
        // Either file alone counts as an enrolment, so removing one of them is not enough to
        // unenrol.
        return store.exists("daon.pattern") || store.exists("daon.pattern2");
    }

    @Override
    protected void onKeyRemoved() throws Exception {
        // Deletes both pattern files but leaves the attempt counter as it is.
        SecureStore store = StoreFactory.getUserStore(getContext(), getDescription());
        store.delete("daon.pattern");
        store.delete("daon.pattern2");
    }

    @Override
    public AuthenticatorInstance.VerificationFactor getVerificationFactor() {
        return AuthenticatorInstance.VerificationFactor.PATTERN;
    }

    @Override
    public AuthenticatorInstance.KeyStorage getSecurityLevel() {
        return AuthenticatorInstance.KeyStorage.SOFTWARE;
    }

    @Override
    public boolean isEnabled() {
        // Always enabled, since drawing a pattern needs no device hardware.
        return true;
    }

    @Override
    public String getName() {
        return PATTERN_TYPE;
    }

    @Override
    public String getDescription() {
        return PATTERN_DESCRIPTION;
    }

    @Override
    public int getVersionCode() {
        return 2;
    }

    @Override
    public String getVendor() {
        return "Daon Pattern Authenticator";
    }

}

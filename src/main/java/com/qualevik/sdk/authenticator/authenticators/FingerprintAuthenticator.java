/*
 * Manages a device fingerprint authenticator whose signing key lives in a key store under an alias
 * chosen from stored preference values. getAuthKeyAlias and generateAuthKeyAlias read and write
 * those values, and registerDevice and clearStoredKeys use them to create or delete the keys. The
 * silentMode field lets register run without UI; the fragment and verify paths clear it. Silent
 * registration needs enrolled device fingerprints and otherwise completes with an error. reset and
 * updateCredential also clear the key aliases and the attempt counter.
 */
package com.qualevik.sdk.authenticator.authenticators;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.qualevik.sdk.authenticator.AuthenticatorInstance;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.SdkBootstrap;
import com.qualevik.sdk.authenticator.UiClassProvider;
import com.qualevik.sdk.authenticator.base.BaseAuthenticator;
import com.qualevik.sdk.authenticator.capture.FingerprintCaptureFragment;
import com.qualevik.sdk.authenticator.capture.FingerprintRegistrationFragment;
import com.qualevik.sdk.authenticator.core.ControllerSettings;
import com.qualevik.sdk.authenticator.policy.DefaultPolicy;
import com.qualevik.sdk.authenticator.policy.FlagPolicy;
import com.qualevik.sdk.authenticator.loader.AttemptCounter;
import com.qualevik.sdk.authenticator.loader.BundleUtils;
import com.qualevik.sdk.authenticator.storage.StoreFactory;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.crypto.exception.CryptoStateException;
import com.qualevik.sdk.device.BiometricSigner;
import com.qualevik.sdk.device.KeyPairSigner;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.util.UUID;

public class FingerprintAuthenticator extends SilentAuthenticator {

    /**
     * Authenticator key.
     * <p>This key uniquely identifies the authenticator.</p>
     */
    static final String FP_DESCRIPTION = "0749093b-c359-4304-b07d-dc786a76a31a";

    static final String FP_TYPE = "Android Local Biometrics Authenticator";

    /**
     * Fixed alias returned whenever the df2Mode flag is true; clearStoredKeys deletes it in every
     * case.
     */
    static final String KEY_DAON_FINGERPRINT2 = "daon.fingerprint2";

    private static final String TAG = "DAON";

    /**
     * Set while a register call that may run without UI is in progress.
     */
    private boolean silentMode;

    public FingerprintAuthenticator(Context context, UiClassProvider uiClassProvider, Bundle tags) {
        super(context, uiClassProvider);
    }

    /**
     * Picks the alias in a fixed order: a nonzero AuthKeyVersion wins, then a true df2Mode flag,
     * then the stored AuthKeyAlias. If none of these applies, a new alias is generated and stored,
     * so this call can write preferences as a side effect.
     */
    public static String getAuthKeyAlias(Context context) {

        String authKeyAlias = null;

        int authKeyVersion = AttemptCounter.getCount(context, "AuthKeyVersion");

        if(authKeyVersion == 0) {
            Log.d(TAG, "No AKV");

            boolean isDf2Mode = false;

            String df2Mode = AttemptCounter.getString(context, "df2Mode");

            // A stored flag is reused as is, so the key store is probed at most once until the
            // flag is removed.
            if(df2Mode != null) {
                isDf2Mode = Boolean.parseBoolean(df2Mode);
                Log.d(TAG, "DF2 flag: " + isDf2Mode);
            } else {
                Log.d(TAG, "No DF2 flag. Flag whether DF2 is present.");
                try {
                    // Any failure while probing leaves the flag false, so a damaged entry falls
                    // through to the random-alias branch.
                    isDf2Mode = getKeyStore(context).containsKey(KEY_DAON_FINGERPRINT2);
                } catch (Exception e) {
                    // usually this will indicate that the key store has an alias but the entry
                    // cannot be retrieved in which case it is corrupt.
                    Log.w(TAG, "Failed to check for " + KEY_DAON_FINGERPRINT2 + " in key store: " + e.getMessage() + ". Presume key store entry corrupted.");
                }
                Log.d(TAG, "Write DF2 flag: " + isDf2Mode);
                // Persisting the result, even false, stops later calls from probing the key store
                // again.
                AttemptCounter.putString(context, "df2Mode", Boolean.toString(isDf2Mode));
            }

            if (isDf2Mode) {
                Log.d(TAG, "Return AKA: " + KEY_DAON_FINGERPRINT2);
                return KEY_DAON_FINGERPRINT2;
            } else {

                // Both branches return the same value that is stored, so repeated calls give a
                // stable alias until the preferences are changed.
                authKeyAlias = AttemptCounter.getString(context, "AuthKeyAlias");
                if(authKeyAlias == null) {
                    // if the key alias has not yet been generated, then generate it as this is needed later on.
                    authKeyAlias = generateAuthKeyAlias(context);
                }
                Log.d(TAG, "Return AKA:" + authKeyAlias);
                return authKeyAlias;
            }
        } else {
            Log.d(TAG, "AKV found. Return AKA: " + "daon.fingerprint" + authKeyVersion);
            // The version is appended to a fixed prefix, so a version of 3 gives the prefix
            // followed by "3".
            return "daon.fingerprint" + authKeyVersion;
        }
    }

    /**
     * Every exception from opening the store or deleting the entry is logged and swallowed.
     * Callers such as clearStoredKeys can therefore go on to the next key even when one delete
     * fails.
     */
    protected static void removeKey(Context context, String name) throws Exception {
        try {
            getKeyStore(context).deleteKey(name);
        } catch (KeyStoreException e) {
            Log.w(TAG, "Failed to remove " + name + " probably because it has been invalidated by the OS");
        } catch (Exception e) {
            Log.w(TAG, "Failed to remove " + name + ". " + e.getMessage());
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Log.w(TAG, sw.toString());
        }
    }

    /**
     * Returns initialValue when the bundle is null or the key is missing. Otherwise only the text
     * "true", in any case, gives true, so "yes" or "1" read as false.
     */
    private boolean readBoolean(Bundle data, String keyName, boolean initialValue) {
        boolean value = initialValue;
        if(data != null) {
            String booleanValue = data.getString(keyName);
            if(booleanValue != null){
                value = Boolean.valueOf(booleanValue);
            }
        }
        return value;
    }

    /**
     * Opens a new store handle on each call, always with the EC algorithm property.
     */
    protected static SecureKeyStore getKeyStore(Context context) throws CryptoStateException {
        Bundle params = new Bundle();
        params.putString("key.property.algorithm", "EC");
        return SecureStorageFactory.createSecureKeyStore(context, params);
    }

    /**
     * Makes sure a signing key exists under the current alias. If the key under that alias can't
     * be recovered, it switches to a fresh alias and tries once more.
     */
    private void registerDevice(Bundle args) throws Exception {
        // Key property flags passed to the signer.
        int purpose;

        // The flag defaults to true when args is null or the key is absent, so 92 is the default
        // purpose value.
        boolean invalidate = readBoolean(args, "enrollment.invalidate", true);
        if(invalidate) {
            purpose = 92;
        } else {
            purpose = 28;
        }

        try {
            // The signer is not kept; only the construction under the current alias matters here.
            new KeyPairSigner(getContext(), getAuthKeyAlias(getContext()), purpose, null);
        } catch (UnrecoverableKeyException e) {
            // If the key can't be recovered then a new authentication key alias is used and
            // the corresponding keys are generated
            generateAuthKeyAlias(getContext());
            new KeyPairSigner(getContext(), getAuthKeyAlias(getContext()), purpose, null);
        }
    }

    /**
     * Creates a random UUID alias and rewrites the preferences so that getAuthKeyAlias chooses it.
     */
    public static String generateAuthKeyAlias(Context context) {

        String authKeyAlias = UUID.randomUUID().toString();
        Log.d(TAG, "write aka:" + authKeyAlias);
        // The version must be removed and df2Mode set to false. Otherwise getAuthKeyAlias would
        // still return the versioned or fixed alias and ignore the new one.
        AttemptCounter.remove(context, "AuthKeyVersion");
        AttemptCounter.putString(context, "df2Mode", "false");
        AttemptCounter.putString(context, "AuthKeyAlias", authKeyAlias);
        return authKeyAlias;
    }

    /**
     * Both conditions are needed: silentMode is true only during register, and either args flag
     * must also be "true". Missing flags count as false.
     */
    private boolean isSilentRegistration(Bundle args) {

        return this.silentMode &&
                (readBoolean(args, "silent.registration", false) || readBoolean(args, "silent", false));
    }

    /**
     * Deletes every alias this class may have used, then the three preferences that select the
     * alias.
     */
    private void clearStoredKeys() throws Exception {
        removeKey(getContext(), "daon.fingerprint");
        // The alias has to be read before the preferences are removed. If no alias is stored yet,
        // this call generates and stores one, which is then removed a few lines below.
        String authKey = getAuthKeyAlias(getContext());
        removeKey(getContext(), authKey);
        // This skip only avoids deleting the same alias twice when df2Mode already selected it.
        if (!authKey.equals(KEY_DAON_FINGERPRINT2)) {
            removeKey(getContext(), KEY_DAON_FINGERPRINT2);
        }
        AttemptCounter.remove(getContext(), "AuthKeyVersion");
        AttemptCounter.remove(getContext(), "AuthKeyAlias");
        AttemptCounter.remove(getContext(), "df2Mode");
    }

    private boolean isBiometricApiEnabled() {
        // The controller switch comes from the SDK init arguments, not from per-call args, and is
        // off unless the value is "true".
        String biometricsApi = BundleUtils.getString(SdkBootstrap.getInstance().getInitArgs(), "com.qualevik.sdk.enableBiometricApiController", "false");
        return Boolean.parseBoolean(biometricsApi);
    }

    @Override
    public boolean isEnabled() {
        // Depends only on fingerprint hardware being present, not on any fingerprints being
        // enrolled.
        return BiometricSigner.isHardwareDetected(getContext());
    }

    @Override
    protected boolean isUiRequested(Bundle args) {
        // True unless the call is a silent registration, so every path outside register asks for
        // UI.
        return !isSilentRegistration(args);
    }

    @Override
    public String register(String accountId, Bundle args, AuthenticatorInstance.AuthEventListener listener) throws Exception {
        // a direct register call may run as a silent registration.
        this.silentMode = true;
        // silentMode is set just above, so this check is decided by the two args flags alone.
        if(isSilentRegistration(args)) {
            if(!hasEnrolledKeys()) {
                // A user key is registered in the store only when the device has no enrolled
                // fingerprints, before the request is initialised.
                StoreFactory.registerUserKey(getContext(), getDescription(), getKeyStoreOrder(args));
            }
            initRequest(accountId, args, listener);

            // Enrolled fingerprints are checked again after initRequest. With none, the request
            // completes with the same code and message as createDataMissingError.
            if(hasEnrolledKeys()) {
                registerDevice(args);
                registerInBackground();
            } else {
                completeRequest(true, 1001, getContext().getString(R.string.error_no_prints));
            }

            // The silent path returns a new instance id whether it registered or completed with an
            // error.
            return nextInstanceId();
        } else {
            return super.register(accountId, args, listener);
        }
    }

    @Override
    protected Fragment createKeyedFragment(String action, Class<?> fragmentClass, Class<?> controllerClass, AuthenticatorInstance.NameValuePair[] data, Bundle args, ControllerSettings.AuthenticationMode authenticationMode, AuthenticatorInstance.AuthEventListener authEventListener) throws Exception {
        // registration through a fragment is never silent.
        this.silentMode = false;
        return super.createKeyedFragment(action, fragmentClass, controllerClass, data, args, authenticationMode, authEventListener);
    }

    @Override
    protected Class<?> getDefaultAuthenticationFragmentClass() {
        return FingerprintCaptureFragment.class;
    }

    @Override
    protected Class<?> getDefaultControllerClass() {
        // Chooses DefaultPolicy only when the biometric API switch in the init arguments is on;
        // otherwise FlagPolicy.
        if (isBiometricApiEnabled()) {
            return DefaultPolicy.class;
        }
        return FlagPolicy.class;
    }

    @Override
    protected Class<?> getDefaultRegistrationFragmentClass() {
        return FingerprintRegistrationFragment.class;
    }

    @Override
    public void reset() throws Exception {
        // The base reset runs first, then the key aliases and the fingerprint attempt counter are
        // cleared.
        super.reset();
        clearStoredKeys();
        AttemptCounter.remove(getContext(), "PREFS_DAON_FingerprintCounter");
    }

    @Override
    protected BaseAuthenticator.AuthResult createDataMissingError() {
        // The same code and message that silent registration reports when no fingerprints are
        // enrolled.
        return new BaseAuthenticator.AuthResult(1001, getContext().getString(R.string.error_no_prints));
    }

    @Override
    protected Fragment createEnrolFragment(String action, Class<?> authenticationFragmentClass, Class<?> controllerClass, String userId, Bundle args, ControllerSettings.AuthenticationMode authenticationMode, AuthenticatorInstance.AuthEventListener authEventListener) throws Exception {
        // enrolment through a fragment is never silent.
        this.silentMode = false;
        return super.createEnrolFragment(action, authenticationFragmentClass, controllerClass, userId, args, authenticationMode, authEventListener);
    }

    @Override
    public Bitmap getIcon() {
        return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_authenticator_fingerprint);
    }

    @Override
    public boolean updateCredential(String keyId, String keyStoreOrder, boolean deleteEnrolment) throws Exception {
        // Keys and aliases are cleared only when the enrolment is deleted, but the attempt counter
        // is reset on every call.
        if (deleteEnrolment) {
            clearStoredKeys();
        }
        AttemptCounter.remove(getContext(), "PREFS_DAON_FingerprintCounter");
        return super.updateCredential(keyId, keyStoreOrder, deleteEnrolment);
    }

    @Override
    protected boolean hasEnrolledKeys() {
        // Checks fingerprints enrolled on the device, not keys held by this authenticator.
        return BiometricSigner.hasEnrolledFingerprints(getContext());
    }

    @Override
    public AuthenticatorInstance.VerificationFactor getVerificationFactor() {
        return AuthenticatorInstance.VerificationFactor.FINGERPRINT;
    }

    @Override
    public String verify(AuthenticatorInstance.NameValuePair[] data, Bundle args, AuthenticatorInstance.AuthEventListener listener) throws Exception {
        // verification is never silent.
        this.silentMode = false;
        return super.verify(data, args, listener);
    }

    @Override
    public AuthenticatorInstance.KeyStorage getSecurityLevel() {
        return AuthenticatorInstance.KeyStorage.HARDWARE;
    }

    @Override
    protected String[] getProtectedFileNames() {
        // No user-store files are listed; this authenticator's state is kept in key store entries
        // and in the preferences cleared by clearStoredKeys.
        return new String[] {};
    }

    @Override
    public String getName() {
        return FP_TYPE;
    }

    @Override
    public String getDescription() {
        return FP_DESCRIPTION;
    }

    @Override
    public int getVersionCode() {
        return 2;
    }

    @Override
    public String getVendor() {
        return "Daon Fingerprint Authenticator";
    }

}

/*
 * Runs registration and verification without a capture screen, unless the options set "ui"; in
 * that case both calls go to the base class. Each silent request resets the shared fields and
 * clears the "extensions" store. Registration then creates an EC key pair on a background thread,
 * while verification only checks which requested keys exist. Both paths end in completeRequest,
 * which saves the result bundle to the "extensions" store and posts the outcome to the listener on
 * the main looper. A new request replaces the state of any earlier one.
 */
package com.qualevik.sdk.authenticator.authenticators;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.UiClassProvider;
import com.qualevik.sdk.authenticator.AuthenticatorInstance.AuthEventListener;
import com.qualevik.sdk.authenticator.AuthenticatorInstance.KeyStorage;
import com.qualevik.sdk.authenticator.AuthenticatorInstance.NameValuePair;
import com.qualevik.sdk.authenticator.AuthenticatorInstance.VerificationFactor;
import com.qualevik.sdk.authenticator.base.BaseAuthenticator;
import com.qualevik.sdk.authenticator.capture.SilentCaptureFragment;
import com.qualevik.sdk.authenticator.policy.PolicyBase;
import com.qualevik.sdk.authenticator.errors.CodedException;
import com.qualevik.sdk.authenticator.loader.BundleUtils;
import com.qualevik.sdk.authenticator.loader.StopWatch;
import com.qualevik.sdk.authenticator.storage.StoreFactory;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorageFactory;

import java.util.ArrayList;
import java.util.List;

public class SilentAuthenticator extends BaseAuthenticator {

    private String keyName;
    private Bundle options;
    /**
     * Collects the outputs of the current request; it is a new Bundle at each request start and is
     * written to the "extensions" store on completion.
     */
    private Bundle result;
    /**
     * Keys found by selectKeys, reported through onNamesReceived after a successful verification.
     */
    private String[] keyIds;
    private AuthEventListener callback;
    /**
     * Started when a request begins and stopped in completeRequest with the result bundle, just
     * before that bundle is stored.
     */
    private StopWatch timer;

    public SilentAuthenticator(Context context, UiClassProvider uiClassProvider) {
        super(context, uiClassProvider);
        timer = new StopWatch("info.time");
    }

    @Override
    public String getVendor() {
        return "Acme Silent Authenticator";
    }

    /**
     * Besides describing the authenticator, this value is the key for the user data-store lookup
     * and for the lockout reset.
     */
    @Override
    public String getDescription() {
        return "c4d5cf90-d912-4c17-a80a-3a595ccea0ff";
    }

    @Override
    public int getVersionCode() {
        return 2;
    }

    @Override
    protected String[] getProtectedFileNames() {
        return new String[0];
    }

    @Override
    public KeyStorage getSecurityLevel() {
        return KeyStorage.SOFTWARE;
    }

    /**
     * Keeps, in input order, each key name that exists in the store picked by its pair's value;
     * for [(k1, s1), (k2, s2)] with only k1 present the result is ["k1"]. A key listed twice and
     * present appears twice. An empty input or no match throws code 2005, which prepareSilentAuth
     * passes on to the callback.
     */
    private String[] selectKeys(NameValuePair[] ids) throws Exception{
        List<String> matchingKeys = new ArrayList<String>();
        for(NameValuePair id : ids) {
            SecureKeyStore keyStore = getKeyStore(id.getValue());
            if(keyStore.containsKey(id.getKey())) {
                matchingKeys.add(id.getKey());;
            }
        }
        if (matchingKeys.isEmpty()) {
            throw new CodedException(2005, "No keys");
        }
        return matchingKeys.toArray(new String[matchingKeys.size()]);
    }

    /**
     * Reads the user value stored under this authenticator's description and reports "None" when
     * nothing is stored.
     */
    private String getDataStoreType() throws Exception {
        String value = StoreFactory.getUserKeyValue(getContext(), getDescription());
        if(value == null) {
            value = "None";
        }
        return value;
    }

    /**
     * Creates a key store for EC keys, honouring an optional "keyStoreOrder", and generates a pair
     * under keyName. The attestation, the store type and the data-store type go into the result
     * bundle. Any exception reaches registerInBackground and ends the registration with code 2002.
     */
    private void populateKeyInfo() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("key.property.algorithm", "EC");
        String keyStoreOrder = BundleUtils.getString(options, "keyStoreOrder", null);
        if(keyStoreOrder != null) {
            bundle.putString("keyStoreOrder", keyStoreOrder);
        }
        SecureKeyStore keyStore = SecureStorageFactory.createSecureKeyStore(getContext(), bundle);

        // A fresh bundle keeps the store-creation settings out of the key-generation properties.
        bundle = new Bundle();
        String attestationChallenge = BundleUtils.getString(options, "key.attestation.challenge", null);
        if(attestationChallenge != null) {
            // The challenge arrives as Base64 text; malformed text makes decode throw, which fails
            // the registration.
            bundle.putByteArray("key.property.attestation.challenge", Base64.decode(attestationChallenge, Base64.DEFAULT));
        }
        keyStore.generateKeyPair(keyName, bundle);

        // Attestation is only requested when a challenge was given; if the store returns none, the
        // fixed value below is stored so the entry is still present.
        if(attestationChallenge != null) {
            String result = keyStore.getKeyAttestation(keyName);
            if (result != null) {
                this.result.putString("key.attestation", result);
            } else {
                this.result.putString("key.attestation", "p");
            }
        }

        this.result.putString("keyStoreType", keyStore.getType());
        this.result.putString("dataStoreType", getDataStoreType());
    }

    /**
     * Success reports the key name for registration or the selected key ids for verification; any
     * nonzero code goes to onError instead.
     */
    private void notifyCallback(final int errorCode, final String errorMessage, final boolean isRegistration) {
        if(errorCode == 0) {
            if(isRegistration) {
                callback.onMessage(this, keyName);
            }
            else {
                callback.onNamesReceived(this, keyIds);
            }
        }
        else {
            callback.onError(this, errorCode, errorMessage);
        }
    }

    protected boolean isUiRequested(Bundle options) {
        return BundleUtils.getBoolean(options, "ui", false);
    }

    /**
     * Starts a request: stores its inputs, gives it an empty result bundle, starts the timer and
     * clears the earlier request's entries from the "extensions" store.
     */
    protected void initRequest(String keyName, Bundle options, AuthEventListener callback) {
        this.keyName = keyName;
        this.options = options;
        this.callback = callback;
        result = new Bundle();
        timer.start();
        StoreFactory.removeAll(getContext(), "extensions");
    }

    /**
     * Finishes a silent request. It adds a "token" holding the current time in milliseconds and,
     * on failure, the error code and message, then saves the bundle to the "extensions" store. The
     * callback is posted to the main looper, so when this is called from the main thread it runs
     * only after this method returns. If saving fails, onError is called at once on the current
     * thread, with 2002 for registration or 2001 for verification.
     */
    protected void completeRequest(final boolean isRegistration, final int errorCode, final String errorMessage) {
        try {
            result.putString("token", String.valueOf(System.currentTimeMillis()));
            timer.stop(result);
            if(errorCode != 0) {
                result.putInt("info.error.code", errorCode);
                result.putString("info.error.message", errorMessage);
            }
            StoreFactory.putEntries(getContext(), "extensions", result);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyCallback(errorCode, errorMessage, isRegistration);
                }
            });
        }
        catch (Exception e) {
            int failureCode = isRegistration ? 2002 : 2001;
            String message = "Unexpected " + (isRegistration ? "registration" : "authentication") + " error: " + e.getMessage();
            Log.e("ACME", message, e);
            callback.onError(this, failureCode, e.getLocalizedMessage());
        }
    }

    /**
     * Same reset as initRequest, but keyName is left as it was. A failure is completed with the
     * exception's own code, or 2001 for any other throwable, and false is returned so the caller
     * does not complete the request again.
     */
    protected boolean prepareSilentAuth(NameValuePair[] ids, Bundle options, AuthEventListener callback) {
        this.options = options;
        this.callback = callback;
        result = new Bundle();
        timer.start();
        StoreFactory.removeAll(getContext(), "extensions");

        try {
            keyIds = selectKeys(ids);
            return true;
        }
        catch(CodedException e) {
            String message = "Silent authentication exception: " + e.getMessage();
            Log.e("ACME", message, e);
            completeRequest(false, e.getCode(), e.getLocalizedMessage());
        }
        catch(Throwable t) {
            String message = "Silent authentication exception: " + t.getMessage();
            Log.e("ACME", message, t);
            completeRequest(false, 2001, t.getLocalizedMessage());
        }
        return false;
    }

    @Override
    public Bitmap getIcon() {
        return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_authenticator_silent);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    protected boolean hasEnrolledKeys() throws Exception {
        return true;
    }

    @Override
    public String getName() {
        return "Acme Silent";
    }

    @Override
    public VerificationFactor getVerificationFactor() {
        return VerificationFactor.SILENT;
    }

    /**
     * Without "ui" the call returns at once, and the outcome arrives later through the callback
     * once the background thread finishes.
     */
    @Override
    public String register(String keyName, Bundle options, AuthEventListener callback) throws Exception {
        if(isUiRequested(options)) {
            return super.register(keyName, options, callback);
        }
        else {
            initRequest(keyName, options, callback);
            registerInBackground();
            return nextInstanceId();
        }
    }

    /**
     * Returns the live result bundle of the current request, the same object that completeRequest
     * stores.
     */
    protected Bundle getResultBundle() {
        return result;
    }

    /**
     * Runs on a new thread so register does not block: it resets the lockout for this
     * authenticator, then builds the key info. The return after a failure keeps the success
     * completion from also running.
     */
    protected void registerInBackground() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StoreFactory.getDefaultStore(getContext()).resetLockout(getDescription());
                    populateKeyInfo();
                }
                catch (Exception e) {
                    String message = "Silent registration exception: " + e.getMessage();
                    Log.e("ACME", message, e);
                    completeRequest(true, 2002, e.getLocalizedMessage());
                    return;
                }
                completeRequest(true, 0, null);
            }
        });
        thread.start();
    }

    @Override
    protected Class<?> getDefaultAuthenticationFragmentClass() {
        return SilentCaptureFragment.class;
    }

    @Override
    protected Class<?> getDefaultRegistrationFragmentClass() {
        return SilentCaptureFragment.class;
    }

    @Override
    protected Class<?> getDefaultControllerClass() {
        return PolicyBase.class;
    }

    /**
     * Only a UI request is forwarded; silent requests are not cancelled. The check reads the
     * options of the latest request.
     */
    @Override
    public void cancel() {
        if(isUiRequested(options)) {
            super.cancel();
        }
    }

    /**
     * Silent verification selects keys synchronously and completes with code 0 when some exist. On
     * failure prepareSilentAuth has already completed the request, so its false result skips a
     * second completion.
     */
    @Override
    public String verify(NameValuePair[] ids, Bundle options, AuthEventListener callback) throws Exception {
        if(isUiRequested(options)) {
            return super.verify(ids, options, callback);
        }
        else {
            if(prepareSilentAuth(ids, options, callback)) {
                completeRequest(false, 0, null);
            }
            return nextInstanceId();
        }
    }
}

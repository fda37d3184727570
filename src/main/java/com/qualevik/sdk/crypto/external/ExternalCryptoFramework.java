/*
 * Holds the single process-wide link to the external trust library and records how installing it
 * turned out. initialize hands Trust.install a listener. On success the listener sets compatible
 * and caches the command interface. The caller's callback then receives null on success or a
 * CryptoException otherwise. TeeSecureKeyStore and TeeStorage check isInitialized and isCompatible
 * before use and route their operations through getTrustCommand, so initialize must report success
 * before either is constructed.
 */
package com.qualevik.sdk.crypto.external;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.qualevik.sdk.crypto.CryptoManager;
import com.qualevik.sdk.crypto.exception.CryptoException;
import com.hypr.crypto.InstallException;
import com.hypr.crypto.InstallListener;
import com.hypr.crypto.Trust;
import com.hypr.crypto.TrustCommandInterface;

public class ExternalCryptoFramework {

    /**
     * Bundle key read here and by TeeSecureKeyStore and TeeStorage to switch on debug logging.
     */
    public static String LOG_EXTRA_KEY = "extCryptoLog";
    public static String LOG_TAG = "AcmeExtCrypto";

    private boolean initialized;
    private boolean debugEnabled;
    private boolean compatible;

    private TrustCommandInterface trustCommand;

    /**
     * Created eagerly, so getInstance never returns null and all callers share one set of flags.
     */
    private static ExternalCryptoFramework instance = new ExternalCryptoFramework();

    private ExternalCryptoFramework() {
    }

    private void logMessage(String message) {

        if (debugEnabled) {
            Log.d(LOG_TAG, message);
        }
    }

    public static ExternalCryptoFramework getInstance() {
        return instance;
    }

    public TrustCommandInterface getTrustCommand() {
        return trustCommand;
    }

    public void initialize(Context context, Bundle properties, final CryptoManager.CryptoInitCallback callback) {

        // Set before the install is attempted, so isInitialized reports true once initialize has
        // been called, whatever the outcome; success is tracked by compatible.
        initialized = true;

        // A null bundle leaves debugEnabled at its previous value; otherwise the LOG_EXTRA_KEY
        // flag replaces it, defaulting to false.
        if (properties != null) {
            debugEnabled = properties.getBoolean(LOG_EXTRA_KEY, false);
        }

        logMessage("Attempt to initialize external crypto library");

        try {
            Trust.install(context, new InstallListener() {
                @Override
                public void onInstalled() {
                    compatible = true;
                    // Cached only here, so getTrustCommand returns null until an install succeeds.
                    trustCommand = Trust.getInstance();
                    logMessage("Initialization of external crypto library complete");
                    callback.onComplete(null);
                }

                @Override
                public void onError(InstallException ex) {

                    // Only the missing-trust-agent-key error clears compatible; other install
                    // errors leave the flag as it was, but all of them reach the callback.
                    if (ex.getCode() == InstallException.NO_TRUST_AGENT_KEY) {
                        compatible = false;
                    }

                    CryptoException ce = new CryptoException("Installation error in external crypto framework: " + ex.getMessage(), ex);
                    logMessage("onError: " + ce.toString());
                    callback.onComplete(ce);
                }

                @Override
                public void onCanceled() {
                    CryptoException ce = new CryptoException("The external crypto library installation was canceled");
                    logMessage("onCanceled: " + ce.toString());
                    callback.onComplete(ce);
                }
            });
        } catch (Throwable t) {
            // Exceptions thrown directly by install are passed to the callback rather than
            // propagated, so callers receive every failure through onComplete.
            callback.onComplete(new CryptoException("Exception while intializing external crypto framework: " + t.getMessage(), t));
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isCompatible() {
        return compatible;
    }
}

/*
 * Builds, in one background pass, the enabled authenticator for each verification factor in two
 * modes, Standard first and then ADoS, and publishes both maps together when the pass ends. init
 * resets the state and starts a thread that calls initStandard. initStandard and advanceStandard
 * then step currentType through the factors, waiting for each configurable authenticator's
 * configure callback before moving on, and initAdos and advanceAdos repeat the same walk for ADoS.
 * Factors that fail to load or report themselves disabled are left out, while a Throwable escaping
 * a step ends the pass with onFailure. Dynamic factors are found through asset files whose content
 * names a class, which is then loaded by reflection.
 */
package com.qualevik.sdk.authenticator.loader;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.qualevik.sdk.authenticator.AuthCallback;
import com.qualevik.sdk.authenticator.AuthenticatorInstance;
import com.qualevik.sdk.authenticator.AuthenticatorInstance.AuthenticatorType;
import com.qualevik.sdk.authenticator.AuthenticatorInstance.VerificationFactor;
import com.qualevik.sdk.authenticator.ConfigurableAuthenticator;
import com.qualevik.sdk.authenticator.ConfigurableAuthenticator.ConfigCallback;
import com.qualevik.sdk.authenticator.DefaultUiClassProvider;
import com.qualevik.sdk.authenticator.UiClassProvider;
import com.qualevik.sdk.authenticator.authenticators.OfflineOtpAuthenticator;
import com.qualevik.sdk.authenticator.authenticators.FingerprintAuthenticator;
import com.qualevik.sdk.authenticator.authenticators.PasscodeAuthenticator;
import com.qualevik.sdk.authenticator.authenticators.PatternAuthenticator;
import com.qualevik.sdk.authenticator.authenticators.SilentAuthenticator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is responsible for initializing and keeping track of available authenticator instances, based on which verification factors are
 * bundled with the app and which versions are configured.
 * <p/>
 * There are two initialization modes - Standard and ADoS.
 * The SDK will check for which authenticators are available and will assign one instance for Standard and one for ADoS if so.
 */
public class AuthenticatorManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static AuthenticatorManager instance = new AuthenticatorManager();
    /**
     * Set by init and cleared on success or failure. While it is true, a further init call does
     * nothing and its callback is never invoked.
     */
    private volatile boolean initializing = false;
    /**
     * Published result, null before the first pass completes and again from the start of each new
     * pass until that pass finishes.
     */
    private Map<VerificationFactor, AuthenticatorInstance> standardAuthenticators;
    /**
     * Filled factor by factor during a pass and swapped into the published fields only when the
     * ADoS walk finishes, so readers never see a half-built map.
     */
    private Map<VerificationFactor, AuthenticatorInstance> pendingStandard;
    private Map<VerificationFactor, AuthCallback> adosAuthenticators;
    private Map<VerificationFactor, AuthCallback> pendingAdos;
    private UiClassProvider authenticatorConfig;
    /**
     * Cursor shared by both walks. It starts at the first enum value and advances via next(), and
     * a walk ends when next() returns null.
     */
    private VerificationFactor currentType;

    /**
     * One of the two methods is called for an accepted init call, either from the worker thread or
     * from whichever thread runs an authenticator's configure callback.
     */
    public interface InitCallback {
        void onSuccess();
        void onFailure(Throwable t);
    }

    private AuthenticatorManager() {
    }

    /**
     * Turns any creation problem into null. A factor whose asset is missing, whose class is wrong,
     * or which reports isEnabled false is skipped instead of failing the whole pass.
     */
    private AuthCallback createAdosAuthenticator(Context context, Bundle parameters, VerificationFactor type) {
        AuthCallback ret = null;
        try {
            ret = createAdos(context, parameters, type);
        } catch (Exception e) {
            Log.w("AUTHSDK", "Failed to create " + type.toString() + " ADoS authenticator.", e);
        }
        if (ret == null || !ret.isEnabled()) {
            ret = null;
        }
        return ret;
    }

    public static AuthenticatorManager getInstance() {
        return instance;
    }

    /**
     * Builds the asset name from fixed pieces: "AuthenticatorFactor__", then the type's toString
     * and "_" unless the type is STANDARD, then the factor's toString, then "_" and the version
     * when one is configured, then ".clz". For a STANDARD factor with no version this gives
     * "AuthenticatorFactor__" + factor + ".clz". The file's trimmed content is returned as the
     * class name, or null when no root asset matches.
     */
    private static String readFactorClassName(Context applicationContext, Bundle params, VerificationFactor factor, AuthenticatorType type) throws IOException {
        String version = readVersion(params, factor, type);
        StringBuilder result = new StringBuilder();
        result.append("AuthenticatorFactor__");
        if (type != AuthenticatorType.STANDARD) {
            result.append(type.toString());
            result.append("_");
        }
        result.append(factor.toString());
        if (version != null) {
            result.append("_");
            result.append(version);
        }
        result.append(".clz");

        String factorFilePrefix = result.toString();

        boolean found = false;
        String[] files = applicationContext.getAssets().list("");
        for (String file : files) {
            // Only the asset root is listed, and the name comparison ignores case.
            if (factorFilePrefix.equalsIgnoreCase(file)) {
                found = true;
                break;
            }
        }

        if (found) {
            InputStream factorFileStream = applicationContext.getAssets().open(factorFilePrefix);
            // Trimming removes surrounding whitespace so the text can go straight to
            // Class.forName.
            return readStream(factorFileStream).trim();
        }

        Log.w("AUTHSDK", factor.toString() + " factor dynamic authenticator is not registered.");
        return null;
    }

    /**
     * The key is, for example, "com.qualevik.sdk.face.ados.version" for FACE in ADoS mode. Returns
     * null when params is null or the key is missing, and the file name then has no version part.
     */
    private static String readVersion(Bundle params, VerificationFactor factor, AuthenticatorType type) {
        String ret = null;
        if (params != null) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("com.qualevik.sdk.");
            buffer.append(factorName(factor));
            if (type == AuthenticatorType.ADOS) {
                buffer.append(".ados");
            }
            buffer.append(".version");
            ret = params.getString(buffer.toString(), null);
        }
        return ret;
    }

    /**
     * Gives the lowercase key segment used by readVersion. FINGERPRINT maps to "finger", not
     * "fingerprint", and any value not listed yields null.
     */
    private static String factorName(VerificationFactor factor) {
        String ret = null;
        switch (factor) {
            case FACE:
                ret = "face";
                break;
            case VOICE:
                ret = "voice";
                break;
            case EYE:
                ret = "eye";
                break;
            case OTP:
                ret = "otp";
                break;
            case FINGERPRINT:
                ret = "finger";
                break;
            case PASSCODE:
                ret = "passcode";
                break;
            case PATTERN:
                ret = "pattern";
                break;
            case SILENT:
                ret = "silent";
                break;
            case HAND:
                ret = "hand";
                break;
        }
        return ret;
    }

    /**
     * Joins all lines with their line breaks dropped, so a multi-line file becomes one string.
     * Both the reader and the stream are closed even when reading throws.
     */
    private static String readStream(InputStream strim) throws IOException {
        StringBuilder ret = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(strim));
            String line;
            while ((line = reader.readLine()) != null) {
                ret.append(line);
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
            strim.close();
        }
        return ret.toString();
    }

    /**
     * Any Throwable raised here stops the pass, clears initializing and reports onFailure. That
     * includes one from a synchronous configure or from the later steps it calls.
     */
    private void initAdos(final Context context, final Bundle params, final InitCallback cb) {
        try {
            AuthCallback auth = createAdosAuthenticator(context, params, currentType);
            if (auth != null) {
                // The walk resumes only when configure calls back. If it never does, the pass
                // never finishes and initializing stays true.
                auth.configure(context, params, authenticatorConfig, () -> advanceAdos(auth, context, params, cb));
            } else {
                advanceAdos(auth, context, params, cb);
            }
        } catch (Throwable t) {
            initializing = false;
            cb.onFailure(t);
        }
    }

    /**
     * Stores the authenticator if there is one and advances the cursor. It then either recurses
     * into the next factor or, after the last one, publishes both pending maps, clears the pending
     * fields and reports success.
     */
    private void advanceAdos(AuthCallback auth, final Context context, final Bundle params, final InitCallback cb) {
        if (auth != null) {
            pendingAdos.put(currentType, auth);
        }
        currentType = currentType.next();

        if (currentType != null) {
            initAdos(context, params, cb);
        } else {
            initializing = false;
            adosAuthenticators = pendingAdos;
            standardAuthenticators = pendingStandard;
            pendingStandard = null;
            pendingAdos = null;
            cb.onSuccess();
        }
    }

    /**
     * Same bookkeeping as advanceAdos, but after the last factor it hands over to the ADoS walk
     * instead of finishing.
     */
    private void advanceStandard(AuthenticatorInstance auth, final Context context, final Bundle params, final InitCallback cb) {
        if (auth != null) {
            pendingStandard.put(currentType, auth);
        }
        currentType = currentType.next();

        if (currentType != null) {
            initStandard(context, params, cb);
        } else {
            // Reset for the ADoS initialization.
            currentType = VerificationFactor.values()[0];
            initAdos(context, params, cb);
        }
    }

    /**
     * A loaded class that is not an AuthCallback raises a RuntimeException, which
     * createAdosAuthenticator logs and turns into a skipped factor.
     */
    private static AuthCallback createAdos(Context context, Bundle params, VerificationFactor factor) throws Exception {
        ConfigurableAuthenticator instance = instantiate(context, params, factor, AuthenticatorType.ADOS);
        if (instance != null && !(instance instanceof AuthCallback)) {
            throw new RuntimeException("The " + factor.toString() + " authenticator does not implement the AdosAuthenticator interface.");
        }
        return (AuthCallback)instance;
    }

    /**
     * Returns null when no asset names a class. Otherwise the class needs a no-argument
     * constructor reachable by newInstance and must implement both AuthenticatorInstance and
     * ConfigurableAuthenticator, or a RuntimeException is thrown.
     */
    private static ConfigurableAuthenticator instantiate(Context context, Bundle params, VerificationFactor factor, AuthenticatorType type) throws Exception {
        ConfigurableAuthenticator ret = null;
        String className = readFactorClassName(context, params, factor, type);
        if (className != null) {
            Class<?> factorClz = Class.forName(className);
            Object o = factorClz.newInstance();
            if (o instanceof AuthenticatorInstance) {
                if (o instanceof ConfigurableAuthenticator) {
                    ret = (ConfigurableAuthenticator)o;
                } else {
                    throw new RuntimeException("The " + factor.toString() + " authenticator does not implement the DynamicAuthenticator interface.");
                }
            } else {
                throw new RuntimeException("The " + factor.toString() + " authenticator does not implement the Authenticator interface.");
            }
        }
        return ret;
    }

    private void initStandard(final Context context, final Bundle params, final InitCallback cb) {
        try {
            AuthenticatorInstance auth = createStandard(context, params, currentType);
            // Only configurable authenticators get a configure step; the rest advance at once.
            if (auth != null && auth instanceof ConfigurableAuthenticator) {
                ConfigurableAuthenticator cp = (ConfigurableAuthenticator)auth;
                cp.configure(context, params, authenticatorConfig, () -> advanceStandard(auth, context, params, cb));
            } else {
                advanceStandard(auth, context, params, cb);
            }
        } catch (Throwable t) {
            initializing = false;
            cb.onFailure(t);
        }
    }

    /**
     * FACE, VOICE, EYE and HAND are loaded from asset-named classes, while the other factors use
     * built-in classes constructed with the UI provider. Creation errors are logged and, like
     * disabled authenticators, end in null.
     */
    private AuthenticatorInstance createStandard(Context applicationContext, Bundle params, VerificationFactor factor) {
        AuthenticatorInstance ai = null;
        try {
            switch (factor) {
                case FACE:
                case VOICE:
                case EYE:
                case HAND:
                    ai = instantiate(applicationContext, params, factor, AuthenticatorType.STANDARD);
                    break;
                case OTP:
                    ai = new OfflineOtpAuthenticator(applicationContext, authenticatorConfig);
                    break;
                case FINGERPRINT:
                    ai = new FingerprintAuthenticator(applicationContext, authenticatorConfig, params);
                    break;
                case PASSCODE:
                    ai = new PasscodeAuthenticator(applicationContext, authenticatorConfig);
                    break;
                case PATTERN:
                    ai = new PatternAuthenticator(applicationContext, authenticatorConfig);
                    break;
                case SILENT:
                    ai = new SilentAuthenticator(applicationContext, authenticatorConfig);
                    break;
            }
        } catch (Exception e) {
            Log.w("AUTHSDK", "Failed to create " + factor.toString() + " authenticator.", e);
        }
        if (ai == null || !ai.isEnabled()) {
            ai = null;
        }
        return ai;
    }

    /**
     * Creates instances of the factor classes based on the AuthenticatorFactor__factor.clz configuration files.
     *
     * @param context Android application context.
     * @param params SDK configuration parameters.
     * @param config Authenticator configuration provider.
     * @param cb Callback for getting the result of the initialization.
     */
    public void init(final Context context, final Bundle params, UiClassProvider config, final InitCallback cb) {
        // Calls made while a pass runs are ignored, and the callback of such a call is never
        // invoked.
        if (!initializing) {
            initializing = true;
            standardAuthenticators = null;
            adosAuthenticators = null;
            pendingStandard = new HashMap<>();
            pendingAdos = new HashMap<>();
            currentType = VerificationFactor.values()[0];
            authenticatorConfig = config;
            if (authenticatorConfig == null) {
                // If no configuration was provided then use the default one.
                authenticatorConfig = new DefaultUiClassProvider();
            }
            // The walk runs off the caller's thread, so cb may be called on a background thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    initStandard(context, params, cb);
                }
            }).start();
        }
    }

    /**
     * Gets the current ADoS implementation for a certain factor.
     *
     * @param type The factor enumeration.
     * @return The authenticator instance.
     */
    public AuthCallback getAdosAuthenticator(VerificationFactor type) {
        // Returns null for a null type, for a factor without an enabled authenticator, and
        // whenever no completed pass is published.
        AuthCallback ret = null;
        if (type != null && adosAuthenticators != null) {
            ret = adosAuthenticators.get(type);
        }
        return ret;
    }

    /**
     * Gets the current Standard mode implementation for a certain factor.
     *
     * @param type The factor enumeration.
     * @return The authenticator instance.
     */
    public AuthenticatorInstance getStandardAuthenticator(VerificationFactor type) {
        // Same null rules as getAdosAuthenticator, applied to the Standard map.
        AuthenticatorInstance ret = null;
        if (type != null && standardAuthenticators != null) {
            ret = standardAuthenticators.get(type);
        }
        return ret;
    }

}

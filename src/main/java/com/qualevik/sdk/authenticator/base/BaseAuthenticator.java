/*
 * Picks and starts an enrol, verify or verify-and-reenrol flow for one authenticator, with its
 * state kept in the default store under getDescription(). Each entry point first runs
 * prepareRequest, which stores lock and signing-timeout policy from the extensions Bundle and, for
 * authentication calls, applies reenroll and unlock requests. determineAuthAction then reads the
 * lock status and enrolment state to choose an AuthAction. Locked states become error code 7,
 * either thrown or passed to the listener. The other actions fill a Bundle with "extra.*" values
 * for a controller, a fragment or a launched activity, and register the listener with
 * ControllerManager under a request id from a process-wide counter.
 */
package com.qualevik.sdk.authenticator.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.qualevik.sdk.authenticator.AuthenticatorInstance;
import com.qualevik.sdk.authenticator.UiClassProvider;
import com.qualevik.sdk.authenticator.capture.CaptureActivity;
import com.qualevik.sdk.authenticator.capture.callback.CaptureCallback;
import com.qualevik.sdk.authenticator.common.R;
import com.qualevik.sdk.authenticator.controllers.ControllerManager;
import com.qualevik.sdk.authenticator.core.CaptureController;
import com.qualevik.sdk.authenticator.core.ControllerFactory;
import com.qualevik.sdk.authenticator.core.ControllerSettings;
import com.qualevik.sdk.authenticator.errors.CodedException;
import com.qualevik.sdk.authenticator.errors.MessageException;
import com.qualevik.sdk.authenticator.loader.BroadcastSender;
import com.qualevik.sdk.authenticator.storage.SecureStore;
import com.qualevik.sdk.authenticator.storage.StoreFactory;
import com.qualevik.sdk.crypto.CryptoManager;
import com.qualevik.sdk.crypto.KeyProtector;
import com.qualevik.sdk.crypto.KeyProtectorFactory;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.crypto.exception.CryptoStateException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds the UI, activity and controller classes chosen at construction. Subclasses supply the
 * defaults, the protected file names, enrolment detection and the verification factor.
 */
public abstract class BaseAuthenticator implements AuthenticatorInstance {

    /**
     * Result of determineAuthAction. Every public entry point switches on it to decide whether to
     * fail, enrol or verify.
     */
    protected enum AuthAction {
        PERM_LOCKED,
        TEMP_LOCKED,
        DO_ENROL,
        DO_VERIFY,
        DO_VERIFY_AND_REENROL,
        ENROL_DISALLOWED,
    }

    /**
     * Pairs an error code with its message. createDataMissingError fills it, and the
     * ENROL_DISALLOWED branches turn it into an exception or a listener error.
     */
    public class AuthResult {
        public int errorCode;
        public String errorMessage;
        public AuthResult(int code, String msg) {
            errorCode = code;
            errorMessage = msg;
        }
    }

    /**
     * Static, so every authenticator instance in the process draws from one sequence. The first id
     * handed out is "1", because incrementAndGet runs before the value is read.
     */
    private static final AtomicLong requestCounter = new AtomicLong(0);

    /**
     * This field and the class fields below are assigned only in configure.
     */
    private Class registrationFragmentClass;
    private Class authenticationFragmentClass;
    private Class verifyAndReenrolFragmentClass;
    private Class activityClass;
    private Class controllerClass;
    private Context context;
    /**
     * Builds a CaptureController from a controller class, the context and a parameter Bundle. Used
     * by startEnrol and startVerifyWithKeys.
     */
    private ControllerFactory fragmentFactory = new ControllerFactory();

    /**
     * initialize calls getVerificationFactor and getType from here, before the subclass
     * constructor body runs. Subclass versions of those methods must therefore not depend on
     * subclass instance fields.
     */
    protected BaseAuthenticator(Context context, UiClassProvider uiClassProvider) {
        super();
        initialize(context, uiClassProvider, null);
    }

    /**
     * Returns null when the Bundle is null or has no "reenroll" entry. processExtensions
     * deregisters any id found here.
     */
    private String getReenrollValue(Bundle extensions) {
        return (extensions != null) ? extensions.getString("reenroll") : null;
    }

    /**
     * MODE_PRIVATE replaces existing content rather than appending, so the file ends up holding
     * exactly value. The finally block closes the stream even when the write throws.
     */
    private void writeFile(String filename, byte[] value) throws Exception {
        FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            stream.write(value);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Each pair's key is a key alias and its value is the key-store order passed to getKeyStore. A
     * failure on one key is logged and skipped, so the remaining keys are still tried.
     */
    private void removeKeys(NameValuePair[] keys) {
        for (NameValuePair key : keys) {
            try {
                SecureKeyStore keyStore = getKeyStore(key.getValue());
                keyStore.deleteKey(key.getKey());
            } catch (Exception e) {
                Log.e("DAON", "Failed to remove key: " + key.getKey(), e);
            }
        }
    }

    /**
     * Matches by exact string equality against the names the subclass reports. An empty array
     * means no file is protected this way.
     */
    private boolean isProtectedFile(String filename) {
        for (String file : getProtectedFileNames()) {
            if (filename.equals(file)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns null when the Bundle is null or has no "unlock" entry. processExtensions passes any
     * value found here to isValid.
     */
    private String getUnlockValue(Bundle extensions) {
        return (extensions != null) ? extensions.getString("unlock") : null;
    }

    /**
     * Sizes the buffer from stream.available() and fills it with a single read. Both streams are
     * closed in the finally block even if the read throws.
     */
    private byte[] readFile(String filename) throws Exception {

        FileInputStream stream = context.openFileInput(filename);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[stream.available()];
        try {
            stream.read(buffer);
        } finally {
            output.close();
            stream.close();
        }

        return buffer;
    }
    /**
     * Runs prepareRequest with runAuth false, so reenroll and unlock values are not applied. It
     * calls determineAuthAction with allowEnrol false, so an unlocked authenticator with no
     * enrolled keys yields DO_ENROL. Lock states throw code 7, a missing controller class throws
     * 2012, and the controller is returned without any UI.
     */
    @Override
    public CaptureController createRegistrationController(String userId, Bundle extensions, AuthEventListener resultListener) throws Exception {
        try {
            prepareRequest(false, extensions);
            AuthAction action= determineAuthAction(extensions, false);
            switch (action) {
                case PERM_LOCKED:
                    throw new MessageException(7, context.getString(R.string.authenticator_locked));
                case TEMP_LOCKED:
                    // The remaining lockout seconds go both into the formatted message and into
                    // the exception itself, so callers can read the number directly.
                    int secondsRemaining = getTempLockTime(extensions);
                    throw new MessageException(7,  context.getString(R.string.authenticator_locked_temp, secondsRemaining), secondsRemaining);
                case DO_ENROL:
                    if (controllerClass==null) {
                        throw new MessageException(2012,  context.getString(R.string.no_controller));
                    }
                    // Enrolment registers the user key with the store, using the keyStoreOrder
                    // extension, before the controller exists. The verify branches skip this step.
                    initKeyStore(extensions);
                    return startEnrol(nextInstanceId(), controllerClass, userId, extensions, ControllerSettings.AuthenticationMode.ENROL, resultListener);
                case DO_VERIFY:
                    if (controllerClass==null) {
                        throw new MessageException(2012,  context.getString(R.string.no_controller));
                    }
                    return startEnrol(nextInstanceId(), controllerClass, userId, extensions, ControllerSettings.AuthenticationMode.VERIFY, resultListener);
                case DO_VERIFY_AND_REENROL:
                    if (controllerClass==null) {
                        throw new MessageException(2012,  context.getString(R.string.no_controller));
                    }
                    return startEnrol(nextInstanceId(), controllerClass, userId, extensions, ControllerSettings.AuthenticationMode.VERIFY_AND_REENROL, resultListener);
                default:
                    throw new MessageException(2012,  context.getString(R.string.unexpected_authenticator_state));
            }
        } catch (MessageException me) {
            throw me;
        } catch (Exception fe) {
            throw new MessageException(2012, fe.getLocalizedMessage());
        }
    }

    /**
     * Signs only when the stored extras hold a "token" start time in milliseconds, and otherwise
     * returns null. For example, with a token of 1000, now at 6000 and a timeout of 3000, the
     * elapsed 5000 exceeds 3000 and a SignatureException is thrown; an elapsed time exactly equal
     * to the timeout still signs. A non-numeric token makes Long.valueOf throw.
     */
    @Override
    public byte[] signData(String userId, String keyStoreOrder, byte[] data) throws Exception {
        Bundle extensions = getExtras();
        String startTime = extensions.getString("token");
        if (null!=startTime) {
            long timestamp = Long.valueOf(startTime).longValue();
            long now = System.currentTimeMillis();
            // Per-description timeout read from the store, as written earlier by applySignTimeout
            // from "sign.timeout".
            long timeout = StoreFactory.getDefaultStore(context).getTimeoutMillis(getDescription());
            if (now - timestamp > timeout) {
                throw new SignatureException(getContext().getString(R.string.signature_time_out));
            }
            SecureKeyStore keyStore = getKeyStore(keyStoreOrder);
            return keyStore.sign(userId, data);
        }
        else return null;
    }

    /**
     * Runs prepareRequest with runAuth true, so reenroll and unlock extensions are processed
     * first. With allowEnrol true, an unlocked authenticator with no enrolled keys enrols only
     * when acquireEnrolLock succeeds; otherwise ENROL_DISALLOWED deletes the listed users' keys
     * and throws the 1001 data-missing error. Errors use MessageException, and unexpected failures
     * map to 2012.
     */
    @Override
    public CaptureController startAuthentication(NameValuePair[] users, Bundle extensions, AuthEventListener callback) throws Exception {
        try {
            prepareRequest(true, extensions);
            AuthAction action = determineAuthAction(extensions, true);
            switch (action) {
                case PERM_LOCKED:
                    String msg = context.getString(R.string.authenticator_locked);
                    throw new MessageException(7, msg);
                case TEMP_LOCKED:
                    int secondsRemaining = getTempLockTime(extensions);
                    msg = context.getString(R.string.authenticator_locked_temp, secondsRemaining);
                    throw new MessageException(7, msg, secondsRemaining);
                case DO_ENROL:
                    if (controllerClass == null) {
                        msg = context.getString(R.string.no_controller);
                        throw new MessageException(2012, msg);
                    }
                    // startVerifyWithKeys throws MessageException 2005 when none of the users has
                    // a stored key. That exception passes through the catch below unchanged.
                    return startVerifyWithKeys(nextInstanceId(), controllerClass, users, extensions, ControllerSettings.AuthenticationMode.ENROL, callback);
                case DO_VERIFY:
                    if (controllerClass == null) {
                        msg = context.getString(R.string.no_controller);
                        throw new MessageException(2012, msg);
                    }
                    return startVerifyWithKeys(nextInstanceId(), controllerClass, users, extensions, ControllerSettings.AuthenticationMode.VERIFY, callback);
                case DO_VERIFY_AND_REENROL:
                    if (controllerClass == null) {
                        msg = context.getString(R.string.no_controller);
                        throw new MessageException(2012, msg);
                    }
                    return startVerifyWithKeys(nextInstanceId(), controllerClass, users, extensions, ControllerSettings.AuthenticationMode.VERIFY_AND_REENROL, callback);
                case ENROL_DISALLOWED:
                    removeKeys(users);
                    AuthResult errorParams = createDataMissingError();
                    throw new MessageException(errorParams.errorCode, errorParams.errorMessage);
                default:
                    msg = context.getString(R.string.unexpected_authenticator_state);
                    throw new MessageException(2012, msg);
            }
        } catch (MessageException me) {
            throw me;
        } catch (Exception fe) {
            String msg = fe.getLocalizedMessage();
            throw new MessageException(2012, msg);
        }
    }
    /**
     * Unlike the controller and fragment entry points, lock errors go to resultListener.onError
     * and the method returns null instead of throwing. Exceptions from prepareRequest or
     * determineAuthAction propagate unwrapped. On success it returns the request id of the
     * launched activity.
     */
    @Override
    public String register(String userID, Bundle extensions, AuthEventListener resultListener) throws Exception {
        prepareRequest(false, extensions);
        AuthAction action= determineAuthAction(extensions, false);
        switch (action) {
            case PERM_LOCKED:
                resultListener.onError(this, 7, context.getString(R.string.authenticator_locked));
                break;
            case TEMP_LOCKED:
                int secondsRemaining = getTempLockTime(extensions);
                resultListener.onError(this, 7,  context.getString(R.string.authenticator_locked_temp, secondsRemaining));
                break;
            case DO_ENROL:
                initKeyStore(extensions);
                return startRegistrationActivity(registrationFragmentClass, controllerClass, userID, extensions, ControllerSettings.AuthenticationMode.ENROL, resultListener);
            case DO_VERIFY:
                return startRegistrationActivity(authenticationFragmentClass, controllerClass, userID, extensions, ControllerSettings.AuthenticationMode.VERIFY, resultListener);
            case DO_VERIFY_AND_REENROL:
                // Throws CodedException 2013 when no verify-and-reenrol fragment class was
                // configured.
                return startRegistrationActivity(requireVerifyAndReenrolFragmentClass(), controllerClass, userID, extensions, ControllerSettings.AuthenticationMode.VERIFY_AND_REENROL, resultListener);
        }
        return null;
    }

    /**
     * Keys shared by every controller request. "extra.handler.id" carries the request id the
     * controller is tied to, and the type and factor are stored as their toString() forms.
     */
    protected void putCommonExtras(String requestId, Bundle params, Bundle extensions) {
        params.putBundle("extra.extensions", extensions);
        params.putString("extra.id", getDescription());
        params.putString("extra.type", getType().toString());
        params.putString("extra.factor", getVerificationFactor().toString());
        params.putString("extra.handler.id", requestId);
    }

    /**
     * The classes are stored with putSerializable, which works because java.lang.Class is
     * Serializable, so the receiving activity or fragment can read them back. "extra.managed" is
     * only ever put as true; when runOnBackground is false the key is simply absent.
     */
    protected void putFragmentExtras(String requestID, Bundle params, Class<?> fragmentClass, Class<?> controllerClass, Bundle extensions, boolean runOnBackground) {
        params.putSerializable("extra.fragment", fragmentClass);
        params.putSerializable("extra.controller", controllerClass);
        params.putBundle("extra.extensions", extensions);
        params.putString("extra.id", getDescription());
        params.putString("extra.handler.id", requestID);
        params.putString("extra.type", getType().toString());
        params.putString("extra.factor", getVerificationFactor().toString());
        if (runOnBackground) {
            params.putBoolean("extra.managed", true);
        }
    }
    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the stored context may not be an Activity, and
     * Android rejects startActivity from a non-Activity context without it.
     */
    protected Intent createActivityIntent() {
        Intent intent = new Intent(context, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Clears the store's key-access state for this description. deregister calls it after every
     * deregistration attempt, whether or not anything was removed.
     */
    protected void resetAuthState() throws Exception {
        SecureStore store = StoreFactory.getDefaultStore(getContext());
        store.resetKeyAccess(getContext(), getDescription());
    }
    /**
     * Keeps only users whose key alias exists in the store named by the pair's value. For example,
     * with pairs (a, "Software") and (b, null), where only b's key exists, keys becomes ["b"] and
     * b is looked up in "Software", because getKeyStore defaults null to that. An empty result
     * throws 2005. The listener is tied to the new controller through ControllerManager.
     */
    protected CaptureController startVerifyWithKeys(final String requestId, Class<?> controllerClass, NameValuePair[] users, Bundle extensions, ControllerSettings.AuthenticationMode mode, AuthEventListener callback) throws Exception {
        List<String> keys = new ArrayList<String>();
        for (NameValuePair user : users) {
            SecureKeyStore store = getKeyStore(user.getValue());
            if (store.containsKey(user.getKey())) {
                keys.add(user.getKey());
            }
        }
        if (keys.isEmpty()) {
            throw new MessageException(2005, "No keys");
        }
        Bundle params = new Bundle();
        putCommonExtras(requestId, params, extensions);
        params.putStringArray("extra.keys", keys.toArray(new String[0]));
        params.putString("extra.authentication.mode", mode.toString());
        CaptureController controller = fragmentFactory.createController(controllerClass, getContext(), params);
        ControllerManager.getInstance().storeControllerCallback(controller, this, callback);
        return controller;
    }
    /**
     * Builds a fragment for keyed verification or enrolment, checking first that at least one
     * listed user has a stored key (CodedException 2005). The fragment class needs a public
     * no-argument constructor for newInstance to succeed.
     */
    protected Fragment createKeyedFragment(final String requestID, Class<?> fragmentClass, final Class<?> controllerClass, final NameValuePair[] users, final Bundle extensions, ControllerSettings.AuthenticationMode mode, AuthEventListener callback) throws Exception {
        List<String> keys = new ArrayList<String>();
        for (NameValuePair user : users) {
            SecureKeyStore store = getKeyStore(user.getValue());
            if (store.containsKey(user.getKey())) {
                keys.add(user.getKey());
            }
        }
        if (keys.isEmpty()) {
            throw new CodedException(2005, "No keys");
        }
        boolean useBGProcess;
        String reqID;

        // A null requestID means a background request: a fresh id is generated and the controller
        // is created here. A supplied id means a controller already active for that id is reused.
        if (requestID==null) {
            useBGProcess = true;
            reqID = nextInstanceId();
        }
        else {
            useBGProcess = false;
            reqID = requestID;
        }

        Bundle extras = new Bundle();
        // Always passes true, so the fragment arguments carry "extra.managed" on both paths.
        putFragmentExtras(reqID, extras, fragmentClass, controllerClass, extensions, true);
        extras.putStringArray("extra.keys", keys.toArray(new String[0]));
        Fragment fragment = (Fragment)fragmentClass.newInstance();
        fragment.setArguments(extras);

        // The controller is only handed over when a controller class exists and the fragment
        // implements CaptureCallback. Otherwise the listener is registered under the id on the
        // background path only, and with a supplied id nothing is registered here.
        if (null!=controllerClass && fragment instanceof CaptureCallback) {
            if (useBGProcess) {
                CaptureController controller = startVerifyWithKeys(reqID, controllerClass, users, extensions, mode, callback);
                ((CaptureCallback)fragment).onCaptured(controller);
            }
            else {
                CaptureController controller = InstanceHelper.getActiveController(reqID);
                ((CaptureCallback) fragment).onCaptured(controller);
            }
        }
        else {
            if (useBGProcess) {
                ControllerManager.getInstance().storeAuthenticatorCallback(reqID, this, callback);
            }
        }
        return fragment;

    }

    /**
     * Lock status is checked before enrolment. UNLOCKED with enrolled keys gives DO_VERIFY.
     * UNLOCKED without keys gives DO_ENROL when allowEnrol is false; when it is true,
     * acquireEnrolLock decides between DO_ENROL (true) and ENROL_DISALLOWED (false). TEMPORARY
     * gives TEMP_LOCKED, and every other status gives PERM_LOCKED.
     */
    protected AuthAction determineAuthAction(Bundle extensions, boolean allowEnrol) throws Exception {

        LockState lockStatus = StoreFactory.getDefaultStore(context).getLockStatus(getDescription());

        if (lockStatus==LockState.UNLOCKED) {
            if (hasEnrolledKeys()) {
                return AuthAction.DO_VERIFY;
            }
            else if (allowEnrol) {
                if (acquireEnrolLock())
                    return AuthAction.DO_ENROL;
                else return AuthAction.ENROL_DISALLOWED;
            }
            else {
                return AuthAction.DO_ENROL;
            }
        }
        if (lockStatus==LockState.TEMPORARY) {
            return AuthAction.TEMP_LOCKED;
        }
        else {
            return AuthAction.PERM_LOCKED;
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Used by initialize when the provider returns no activity class.
     */
    protected Class<?> getDefaultActivityClass() {
        return CaptureActivity.class;
    }

    @Override
    public AuthenticatorType getType() {
        return AuthenticatorType.STANDARD;
    }

    /**
     * A new key store is built on each call, configured for EC keys, with the given order forced
     * by "useSpecifiedKeyStore". A null order becomes "Software".
     */
    protected SecureKeyStore getKeyStore(String keyStoreOrder) throws CryptoStateException {
        if (keyStoreOrder==null) keyStoreOrder = "Software";
        Bundle userSettings = new Bundle();
        userSettings.putString("key.property.algorithm", "EC");
        userSettings.putString("keyStoreOrder", keyStoreOrder);
        userSettings.putBoolean("useSpecifiedKeyStore", true);
        return SecureStorageFactory.createSecureKeyStore(context, userSettings);
    }

    protected String getKeyStoreOrder(Bundle extensions) {
        return (extensions != null) ? extensions.getString("keyStoreOrder") : null;
    }
    /**
     * Deletes only store entries keyed by this authenticator's description plus a fixed suffix.
     * Nothing happens while no context has been configured.
     */
    @Override
    public void reset() throws Exception {
        if (context != null) {
            // Delete the stored entries suffixed -a001 to -a009 and -a00a to -a00b.
            for (char ch = '1'; ch <= '9'; ch++) {
                StoreFactory.getDefaultStore(context).delete(getDescription() + "-a00" + ch);
            }
            for (char ch = 'a'; ch <= 'b'; ch++) {
                StoreFactory.getDefaultStore(context).delete(getDescription() + "-a00" + ch);
            }
        }
    }
    /**
     * Code 1001 with the enrolled-data-missing message. It is raised only on the ENROL_DISALLOWED
     * branches.
     */
    protected AuthResult createDataMissingError() {
        return new AuthResult(1001, context.getString(R.string.enrolled_data_missing));
    }
    /**
     * Broadcasts "CancelAuthUI" with no payload. It does not touch stored state or registered
     * callbacks.
     */
    @Override
    public void cancel() {
        BroadcastSender.getInstance(context).send("CancelAuthUI", null);
    }
    /**
     * Returns whatever setAltCredential reports. Only a true result runs the onKeyRemoved hook,
     * while resetAuthState runs in both cases.
     */
    @Override
    public boolean deregister(String enrolmentId) throws Exception {
        boolean removed = StoreFactory.getDefaultStore(context).setAltCredential(getDescription(), enrolmentId);
        if (removed==true) {
            onKeyRemoved();
        }
        resetAuthState();
        return removed;
    }
    /**
     * Enrolment parameters carry one "extra.key" user id and "extra.registration" true. Keyed
     * verification instead carries the "extra.keys" array.
     */
    protected CaptureController startEnrol(final String requestId, Class<?> controllerClass, String userId, Bundle extensions, ControllerSettings.AuthenticationMode mode, AuthEventListener callback) throws Exception {
        Bundle params = new Bundle();
        putCommonExtras(requestId, params, extensions);
        params.putString("extra.key", userId);
        params.putString("extra.authentication.mode", mode.toString());
        params.putBoolean("extra.registration", true);
        CaptureController controller = fragmentFactory.createController(controllerClass, getContext(), params);
        ControllerManager.getInstance().storeControllerCallback(controller, this, callback);
        return controller;
    }
    /**
     * Follows the same null-versus-supplied requestID rule as createKeyedFragment. There is no
     * key-existence check because enrolment creates the key.
     */
    protected Fragment createEnrolFragment(final String requestID, Class<?> fragmentClass, final Class<?> controllerClass, final String enrolUserID, final Bundle extensions, ControllerSettings.AuthenticationMode mode, AuthEventListener callback) throws Exception {

        boolean useBGProcess;
        String reqID;

        if (requestID==null) {
            useBGProcess = true;
            reqID = nextInstanceId();
        }
        else {
            useBGProcess = false;
            reqID = requestID;
        }

        Bundle extras = new Bundle();
        putFragmentExtras(reqID, extras, fragmentClass, controllerClass, extensions, true);
        extras.putString("extra.key", enrolUserID);
        extras.putBoolean("extra.registration", true);
        Fragment fragment = (Fragment)fragmentClass.newInstance();
        fragment.setArguments(extras);

        if (null!=controllerClass && fragment instanceof CaptureCallback) {
            if (useBGProcess) {
                CaptureController controller = startEnrol(reqID, controllerClass, enrolUserID, extensions, mode, callback);
                ((CaptureCallback)fragment).onCaptured(controller);
            }
            else {
                CaptureController controller = InstanceHelper.getActiveController(reqID);
                ((CaptureCallback) fragment).onCaptured(controller);
            }
        }
        else {
            if (useBGProcess) {
                ControllerManager.getInstance().storeAuthenticatorCallback(reqID, this, callback);
            }
        }
        return fragment;
    }

    /**
     * Any store failure is reported as PERMANENT, so an unreadable state counts as locked.
     */
    @Override
    public LockState getLockState() {
        try {
            return StoreFactory.getDefaultStore(context).getLockStatus(getDescription());
        } catch (Exception e) {
            e.printStackTrace();
            return LockState.PERMANENT;
        }
    }
    /**
     * The seconds come from the store for this description and do not depend on extensions.
     */
    protected int getTempLockTime(Bundle extensions) throws Exception {

        return StoreFactory.getDefaultStore(context).getLockoutSeconds(getDescription());
    }
    /**
     * Thread-safe through the atomic increment, so concurrent requests never share an id within
     * the process.
     */
    public String nextInstanceId() {
        long next = requestCounter.incrementAndGet();
        return Long.valueOf(next).toString();
    }
    /**
     * May return null; requireVerifyAndReenrolFragmentClass turns null into error 2013.
     */
    protected Class getVerifyAndReenrolFragmentClass() {
        return verifyAndReenrolFragmentClass;
    }
    /**
     * Returns the store's lockout end time for this description, or 0 when reading it fails.
     */
    @Override
    public long getFlags() {
        try {
            return StoreFactory.getDefaultStore(context).getLockoutEndTime(getDescription());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    protected Class requireVerifyAndReenrolFragmentClass() throws Exception {
        Class fragment = getVerifyAndReenrolFragmentClass();
        if (fragment==null) {
            throw new CodedException(2013, "Authenticator does not support verify and reenrol.");
        }
        return fragment;
    }

    /**
     * Each UI class is requested from the provider by verification factor and type, and a null
     * answer is replaced by the subclass default. The controller class always comes from
     * getDefaultControllerClass, and the extensions argument is simply forwarded to configure.
     */
    protected void initialize(Context context, UiClassProvider provider, Bundle extensions) {

        Class registrationFragment = provider.getRegistrationFragment(getVerificationFactor(), getType());
        Class authenticationFragment = provider.getAuthenticationFragment(getVerificationFactor(), getType());
        Class verifyAndReenrolFragment = provider.getVerifyAndReenrolFragment(getVerificationFactor(), getType());
        Class theActivity = provider.getActivity(getType());

        configure(context,
                (registrationFragment==null)? getDefaultRegistrationFragmentClass():registrationFragment,
                (authenticationFragment==null)? getDefaultAuthenticationFragmentClass():authenticationFragment,
                (verifyAndReenrolFragment==null)? getDefaultVerifyAndReenrolFragmentClass():verifyAndReenrolFragment,
                (theActivity==null)? getDefaultActivityClass():theActivity,
                getDefaultControllerClass(),
                extensions);
    }
    protected abstract Class<?> getDefaultAuthenticationFragmentClass();
    protected abstract Class<?> getDefaultControllerClass();
    protected abstract Class<?> getDefaultRegistrationFragmentClass();
    /**
     * Null by default, which makes verify-and-reenrol fail with 2013 unless a subclass or the
     * provider supplies a fragment.
     */
    protected Class<?> getDefaultVerifyAndReenrolFragmentClass() {
        return null;
    }
    /**
     * Files that reencryptFiles re-protects in addition to those whose names start with
     * getDescription().
     */
    protected abstract String[] getProtectedFileNames();
    /**
     * Stores enrolmentData as the credential for this description and returns the store's result.
     * processExtensions calls it for the "unlock" extension.
     */
    @Override
    public boolean isValid(String enrolmentData) throws Exception {
        return StoreFactory.getDefaultStore(context).setCredential(getDescription(), enrolmentData);
    }
    /**
     * context must be assigned before reencryptFiles runs, because that method lists files through
     * it and reads and writes them. A null activity class falls back to CaptureActivity.
     */
    protected void configure(Context context, Class registrationFragmentClazz, Class authenticationFragmentClazz, Class verifyAndReenrolFragmentClass, Class activityClass, Class controllerClass, Bundle extensions) {
        this.context = context;
        this.registrationFragmentClass = registrationFragmentClazz;
        this.activityClass = (activityClass==null)? CaptureActivity.class:activityClass;
        this.authenticationFragmentClass = authenticationFragmentClazz;
        this.controllerClass = controllerClass;
        this.verifyAndReenrolFragmentClass = verifyAndReenrolFragmentClass;
        reencryptFiles();
    }

    /**
     * TEE is checked first, so a TEE-backed device reports TEE even when hardware keys are also
     * supported.
     */
    @Override
    public KeyStorage getKeyStorage() {
        CryptoManager manager = CryptoManager.getInstance();
        if (manager.isTeeBacked()) return KeyStorage.TEE;
        else if (manager.isHardwareKeySupported()) return KeyStorage.HARDWARE;
        else return KeyStorage.SOFTWARE;
    }
    /**
     * Returns true only when a key existed under this description and was deleted. With no such
     * key it returns false, which determineAuthAction turns into ENROL_DISALLOWED.
     */
    protected boolean acquireEnrolLock() throws Exception {
        boolean removed = false;
        SecureStore store = StoreFactory.getDefaultStore(getContext());
        boolean hasKey = store.keyExists(getContext(), getDescription());
        if (hasKey) {
            store.deleteKey(getContext(), getDescription());
            removed = true;
        }
        return removed;
    }
    /**
     * Fixed string, the same for every instance; it names the ECDSA algorithm that matches the EC
     * keys built in getKeyStore.
     */
    @Override
    public String getInstanceId() {
        return "SHA256withECDSA";
    }

    @Override
    public String getTitle() {
        return "EC";
    }
    /**
     * Deletes the enrolmentId key from the store selected by keyStoreOrder and returns the store's
     * result.
     */
    @Override
    public boolean updateCredential(String enrolmentId, String keyStoreOrder, boolean deleteEnrolment) throws Exception {
        SecureKeyStore keyStore = getKeyStore(keyStoreOrder);
        return keyStore.deleteKey(enrolmentId);
    }
    /**
     * Passes a null request id, so createKeyedFragment takes the background path and generates its
     * own id.
     */
    @Override
    public Fragment createRegistrationFragment(NameValuePair[] users, Bundle extensions, AuthEventListener callback) throws Exception {
        Log.d("sttt", "AA getAuthenticationFragment.");
        return createAuthenticationFragment(null, users, extensions, callback);
    }
    /**
     * Throws a plain Exception when the authenticator is disabled. It then clears every stored
     * "extensions" entry before applying the new lock and timeout policy.
     */
    protected void checkExtensions(Bundle extensions) throws Exception {
        if (!isEnabled()) throw new Exception("Not supported");
        StoreFactory.removeAll(getContext(), "extensions");
        applyLockParams(extensions);
    }
    /**
     * Mirrors startAuthentication, but returns a fragment and raises CodedException, with 2007 for
     * unexpected failures instead of 2012. ENROL_DISALLOWED still deletes the listed users' keys
     * before throwing 1001.
     */
    @Override
    public Fragment createAuthenticationFragment(String requestId, NameValuePair[] users, Bundle extensions, AuthEventListener callback) throws Exception {
        Log.d("sttt", "AA getAuthenticationFragment. Instance ID: " + requestId);
        String msg;
        try {
            prepareRequest(true, extensions);
            AuthAction action= determineAuthAction(extensions, true);
            switch (action) {
                case PERM_LOCKED:
                    msg = context.getString(R.string.authenticator_locked);
                    throw new CodedException(7, msg);
                case TEMP_LOCKED:
                    int secondsRemaining = getTempLockTime(extensions);
                    msg = context.getString(R.string.authenticator_locked_temp, secondsRemaining);
                    throw new CodedException(7, msg, secondsRemaining);
                case DO_ENROL:
                    return createKeyedFragment(requestId, registrationFragmentClass, controllerClass, users, extensions, ControllerSettings.AuthenticationMode.ENROL, callback);
                case DO_VERIFY:
                    return createKeyedFragment(requestId, authenticationFragmentClass, controllerClass, users, extensions, ControllerSettings.AuthenticationMode.VERIFY, callback);
                case DO_VERIFY_AND_REENROL:
                    return createKeyedFragment(requestId, requireVerifyAndReenrolFragmentClass(), controllerClass, users, extensions, ControllerSettings.AuthenticationMode.VERIFY_AND_REENROL, callback);
                case ENROL_DISALLOWED:
                    removeKeys(users);
                    AuthResult errorParams = createDataMissingError();
                    throw new CodedException(errorParams.errorCode, errorParams.errorMessage);
                default:
                    msg = context.getString(R.string.unexpected_authenticator_state);
                    throw new CodedException(2007, msg);
            }
        } catch (CodedException ce) {
            throw ce;
        } catch (Exception fe) {
            msg = fe.getLocalizedMessage();
            throw new CodedException(2007, msg);
        }
    }
    /**
     * Reenroll is handled before unlock, and both can apply in one request: first the reenroll id
     * is deregistered, then the unlock value is stored as a credential.
     */
    protected void processExtensions(Bundle extensions) throws Exception {
        String enrolID = getReenrollValue(extensions);
        if (enrolID!=null) {
            deregister(enrolID);
        }
        enrolID = getUnlockValue(extensions);
        if (enrolID!=null) {
            isValid(enrolID);
        }

    }
    /**
     * Policy is stored first, and reenroll and unlock are applied only for authentication requests
     * (runAuth true).
     */
    protected void prepareRequest(boolean runAuth, Bundle extensions) throws Exception {
        checkExtensions(extensions);
        if (runAuth) processExtensions(extensions);
    }
    /**
     * Reads the stored "extensions" entries; signData takes its "token" start time from here.
     */
    @Override
    public Bundle getExtras() {
        return StoreFactory.getEntries(getContext(), "extensions");
    }

    /**
     * Runs only when the protector is hardware-backed. Every private file named with the
     * description prefix or listed as protected is read, passed through protector.protect, and
     * written back in place. A failure on one file is logged and the loop moves on.
     */
    protected void reencryptFiles() {
        KeyProtector protector = KeyProtectorFactory.create(context);

        if (protector.isHardwareBacked()) {
            for (String filename : context.fileList()) {
                if (filename.startsWith(getDescription()) || isProtectedFile(filename)) {
                    try {
                        byte[] bytes = readFile(filename);
                        bytes = protector.protect(bytes);
                        writeFile(filename, bytes);
                    } catch (Exception e) {
                        Log.e("DAON", "Failed to re-encrypt file: " + filename, e);
                    }
                }
            }
        }
    }
    /**
     * The three values are passed as raw strings, possibly null, to setLockoutPolicy. A null
     * Bundle leaves both the lock policy and the sign timeout unchanged.
     */
    protected void applyLockParams(Bundle extensions) throws Exception {
        if (extensions!=null) {
            String maxUnlocks = extensions.getString("lock.max.unlocks");
            String suspInitial = extensions.getString("lock.suspend.init");
            String suspIncrement = extensions.getString("lock.suspend.inc");
            StoreFactory.getDefaultStore(context).setLockoutPolicy(getDescription(), maxUnlocks, suspInitial, suspIncrement);
            applySignTimeout(extensions);
        }
    }
    /**
     * Passes a null request id, so createEnrolFragment takes the background path and generates its
     * own id.
     */
    @Override
    public Fragment createVerifyFragment(String enrolUserID, Bundle extensions, AuthEventListener callback) throws Exception {
        Log.d("sttt", "AA getRegistrationFragment");
        return createReenrolFragment(null, enrolUserID, extensions, callback);
    }
    /**
     * Stores the "sign.timeout" string, possibly null, as this description's timeout, which
     * signData reads back through getTimeoutMillis.
     */
    protected void applySignTimeout(Bundle extensions) throws Exception {
        if (extensions!=null) {
            String timeoutStr = extensions.getString("sign.timeout");
            StoreFactory.getDefaultStore(context).setTimeout(getDescription(), timeoutStr);
        }
    }
    /**
     * Uses runAuth false and allowEnrol false, so an unlocked authenticator without keys always
     * enrols. The key store is registered before the enrol fragment is built. Locks give 7, and
     * unexpected failures give CodedException 2007.
     */
    @Override
    public Fragment createReenrolFragment(String requestId, String userId, Bundle extensions, AuthEventListener callback) throws Exception {

        Log.d("sttt", "AA getRegistrationFragment. Instance ID: " + requestId);
        String msg;
        try {
            prepareRequest(false, extensions);
            AuthAction action = determineAuthAction(extensions, false);
            switch (action) {
                case PERM_LOCKED:
                    msg = context.getString(R.string.authenticator_locked);
                    throw new CodedException(7, msg);
                case TEMP_LOCKED:
                    int secondsRemaining = getTempLockTime(extensions);
                    msg = context.getString(R.string.authenticator_locked_temp, secondsRemaining);
                    throw new CodedException(7, msg, secondsRemaining);
                case DO_ENROL:
                    initKeyStore(extensions);
                    return createEnrolFragment(requestId, registrationFragmentClass, controllerClass, userId, extensions, ControllerSettings.AuthenticationMode.ENROL, callback);
                case DO_VERIFY:
                    return createEnrolFragment(requestId, authenticationFragmentClass, controllerClass, userId, extensions, ControllerSettings.AuthenticationMode.VERIFY, callback);
                case DO_VERIFY_AND_REENROL:
                    return createEnrolFragment(requestId, requireVerifyAndReenrolFragmentClass(), controllerClass, userId, extensions, ControllerSettings.AuthenticationMode.VERIFY_AND_REENROL, callback);
                default:
                    msg = context.getString(R.string.unexpected_authenticator_state);
                    throw new CodedException(2007, msg);
            }
        }
        catch (CodedException ce) {
            throw ce;
        }
        catch (Exception fe) {
            throw new CodedException(2007, fe.getLocalizedMessage());
        }
    }
    /**
     * Delegates entirely to ControllerManager.terminate with the same arguments plus the context.
     */
    @Override
    public void initialise(String requestId, boolean reset, Bundle extensions, CompletionListener callback) {
        ControllerManager.getInstance().terminate(getContext(), requestId, reset, extensions, callback);
    }
    /**
     * Missing keys are reported through callback.onError with 2005, and the method returns null
     * instead of throwing. When the fragment class implements CaptureCallback and a controller
     * class exists, the controller is created before launch; otherwise the callback is stored
     * under the new request id. It returns that id after starting the activity.
     */
    protected String startAuthenticationActivity(Class<?> fragmentClass, Class<?> controllerClass, NameValuePair[] users, Bundle extensions, ControllerSettings.AuthenticationMode mode, AuthEventListener callback) throws Exception {
        List<String> keys = new ArrayList<String>();
        for (NameValuePair user : users) {
            SecureKeyStore store = getKeyStore(user.getValue());
            if (store.containsKey(user.getKey())) {
                keys.add(user.getKey());
            }
        }
        if (keys.isEmpty()) {
            callback.onError(this, 2005, "No keys");
            return null;
        }
        String requestId = nextInstanceId();

        Bundle params = new Bundle();
        putFragmentExtras(requestId, params, fragmentClass, controllerClass, extensions, false);
        params.putStringArray("extra.keys", keys.toArray(new String[0]));
        if (controllerClass!=null && CaptureCallback.class.isAssignableFrom(fragmentClass)) {
            startVerifyWithKeys(requestId, controllerClass, users, extensions, mode, callback);
        }
        else {
            ControllerManager.getInstance().storeAuthenticatorCallback(requestId, this, callback);
        }

        Intent intent = createActivityIntent();
        intent.putExtras(params);
        context.startActivity(intent);
        return requestId;
    }

    /**
     * Returns the encoded public key stored under enrolUserID in the selected key store.
     */
    @Override
    public byte[] decrypt(String enrolUserID, String keyStoreOrder) throws Exception {
            SecureKeyStore keyStore = getKeyStore(keyStoreOrder);
            return keyStore.getPublicKey(enrolUserID).getEncoded();
    }

    /**
     * Like startAuthenticationActivity, but for one user id and with no key-existence check. The
     * launched activity receives "extra.key" and "extra.registration" true.
     */
    protected String startRegistrationActivity(Class<?> fragmentClass, Class<?> controllerClass, String userID, Bundle extensions, ControllerSettings.AuthenticationMode mode, AuthEventListener callback) throws Exception {
        String requestId = nextInstanceId();

        Bundle params = new Bundle();
        putFragmentExtras(requestId, params, fragmentClass, controllerClass, extensions, false);
        params.putString("extra.key", userID);
        params.putBoolean("extra.registration", true);

        if (controllerClass!=null && CaptureCallback.class.isAssignableFrom(fragmentClass)) {
            startEnrol(requestId, controllerClass, userID, extensions, mode, callback);
        }
        else {
            ControllerManager.getInstance().storeAuthenticatorCallback(requestId, this, callback);
        }

        Intent intent = createActivityIntent();
        intent.putExtras(params);
        context.startActivity(intent);
        return requestId;
    }

    /**
     * A null keyStoreOrder is passed through as it stands when the extension is absent.
     */
    protected void initKeyStore(Bundle extensions) throws Exception {
        StoreFactory.registerUserKey(context, getDescription(), getKeyStoreOrder(extensions));
    }

    /**
     * Returns true for any status other than UNLOCKED, and also when reading the status fails.
     */
    @Override
    public boolean isAvailable() {
        boolean available = false;
        try {
            available = StoreFactory.getDefaultStore(context).getLockStatus(getDescription())!=LockState.UNLOCKED;
        } catch (Exception e) {
            e.printStackTrace();
            available = true;
        }
        return available;
    }
    /**
     * Mirrors register but with runAuth and allowEnrol true. ENROL_DISALLOWED deletes the listed
     * users' keys and reports 1001 through the callback. Lock and error paths return null, and
     * success returns the request id.
     */
    @Override
    public String verify(NameValuePair[] users, Bundle extensions, AuthEventListener callback) throws Exception {
        prepareRequest(true, extensions);
        AuthAction action= determineAuthAction(extensions, true);
        switch (action) {
            case PERM_LOCKED:
                callback.onError(this, 7, context.getString(R.string.authenticator_locked));
                break;
            case TEMP_LOCKED:
                int secondsRemaining = getTempLockTime(extensions);
                callback.onError(this, 7,  context.getString(R.string.authenticator_locked_temp, secondsRemaining));
                break;
            case DO_ENROL:
                return startAuthenticationActivity(registrationFragmentClass, controllerClass, users, extensions, ControllerSettings.AuthenticationMode.ENROL, callback);
            case DO_VERIFY:
                return startAuthenticationActivity(authenticationFragmentClass, controllerClass, users, extensions, ControllerSettings.AuthenticationMode.VERIFY, callback);
            case DO_VERIFY_AND_REENROL:
                return startAuthenticationActivity(requireVerifyAndReenrolFragmentClass(), controllerClass, users, extensions, ControllerSettings.AuthenticationMode.VERIFY_AND_REENROL, callback);
            case ENROL_DISALLOWED:
                removeKeys(users);
                AuthResult errorParams = createDataMissingError();
                callback.onError(this, errorParams.errorCode, errorParams.errorMessage);
                break;
        }
        return null;
    }

    /**
     * No-op by default. deregister calls it only when the store reported a removal.
     */
    protected void onKeyRemoved() throws Exception {
    }

    /**
     * Decides between DO_VERIFY and the enrol paths when the authenticator is unlocked.
     */
    protected abstract boolean hasEnrolledKeys() throws Exception;

    /**
     * Fixed string, the same for every instance.
     */
    @Override
    public String getAaid() {
        return "X.509";
    }

    /**
     * Read during initialize to choose UI classes and written as "extra.factor" into every request
     * Bundle.
     */
    @Override
    public abstract VerificationFactor getVerificationFactor();
}

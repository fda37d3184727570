package com.qualevik.sdk.authenticator;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.qualevik.sdk.authenticator.core.CaptureController;
import com.qualevik.sdk.authenticator.controllers.ControllerManager;

/**
 * Provides the authentication and registration methods of an authenticator.
 */
public interface AuthenticatorInstance {

    String register(String message, Bundle extras, AuthEventListener listener) throws Exception;

    String verify(NameValuePair[] assertionParameters, Bundle extras, AuthEventListener listener) throws Exception;

    boolean deregister(String keyAlias) throws Exception;

    CaptureController startAuthentication(NameValuePair[] assertionParameters, Bundle extras, AuthEventListener listener) throws Exception;

    CaptureController createRegistrationController(String activationCode, Bundle extras, AuthEventListener listener) throws Exception;

    boolean updateCredential(String keyAlias, String keyStoreOrder, boolean deleteEnrolment) throws Exception;

    boolean isValid(String keyAlias) throws Exception;

    /**
     * Completion is signalled through completionListener rather than a return value.
     */
    void initialise(String keyAlias, boolean registration, Bundle extras, final CompletionListener completionListener);

    byte[] signData(String keyAlias, String keyStoreOrder, byte[] data) throws Exception;

    byte[] decrypt(String keyAlias, String keyStoreOrder) throws Exception;

    void reset() throws Exception;

    void cancel();

    Bitmap getIcon();

    String getTitle();

    String getDescription();

    LockState getLockState();

    VerificationFactor getVerificationFactor();

    AuthenticatorType getType();

    String getVendor();

    String getAaid();

    String getInstanceId();

    String getName();

    int getVersionCode();

    KeyStorage getKeyStorage();

    KeyStorage getSecurityLevel();

    Bundle getExtras();

    long getFlags();

    boolean isEnabled();

    boolean isAvailable();

    /**
     * This type identifies the authenticator type.
     */
    public static enum AuthenticatorType {
        STANDARD, ADOS
    }

    /**
     * This type identifies the lock state of the authenticator.
     */
    public static enum LockState {
        TEMPORARY, PERMANENT, UNLOCKED
    }

    /**
     * This type identifies the type of verification factor for the authenticator.
     */
    public static enum VerificationFactor implements Factor {
        /**
         * Declaration order matters. next() steps by ordinal, and AuthenticatorUtils lists factors
         * in values() order. Inserting or reordering constants changes both.
         */
        FACE,
        VOICE,
        PASSCODE,
        FINGERPRINT,
        PATTERN,
        SILENT,
        LOCATION,
        EYE,
        HAND,
        /**
         * OTP and UNSUPPORTED end the sequence with null. Without the override on UNSUPPORTED, the
         * last constant, values()[ordinal() + 1] would throw ArrayIndexOutOfBoundsException.
         */
        OTP {
            @Override
            public VerificationFactor next() {
                return null;
            }
        },
        UNSUPPORTED {
            @Override
            public VerificationFactor next() {
                return null;
            }
        }
        ;

        /**
         * For example, FACE.next() is VOICE and HAND.next() is OTP.
         */
        public VerificationFactor next() {return values()[ordinal() + 1];}
    }

    /**
     * The name the FIDO UI uses for a verification factor; every factor is a VerificationFactor.
     */
    interface Factor {
    }

    /**
     * This type identifies the type of key storage for the authenticator.
     */
    public static enum KeyStorage {
        HARDWARE, SOFTWARE, TEE
    }

    /**
     * A key/value pair passed to the authenticator.
     */
    static class NameValuePair  {

        private String key;
        private String value;
        public NameValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return this.key;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * This interface is used to receive a callback when the Authenticator has completed initialisation.
     */
    interface CompletionListener {
        public void onComplete();
    }

    /**
     * This interface allows an authenticator to send messages, errors, extras and names to a listener.
     */
    interface AuthEventListener {
        void onMessage(AuthenticatorInstance source, String message);
        void onError(AuthenticatorInstance source, int reason, String message);
        void onExtrasReceived(AuthenticatorInstance source, Bundle extras);
        void onNamesReceived(AuthenticatorInstance source, String[] names);
    }

    /**
     * The name the FIDO authentication path implements; it is an AuthEventListener.
     */
    interface AuthenticationListener extends AuthEventListener {
    }

    /**
     * This class provides helper methods for the lifecycle of an authenticator instance.
     */
    class InstanceHelper {

        /**
         * A null ID is ignored. Otherwise the controller registered under this ID is destroyed.
         */
        public static void destroyInstance(String instanceId) {
            if (instanceId != null) {
                Log.d("sttt", "destroyAuthenticatorInstance. Instance ID: " + instanceId);
                ControllerManager.getInstance().destroyController(instanceId);
            }
        }

        /**
         * Returns null for a null ID without consulting ControllerManager. Otherwise it returns
         * whatever findController returns.
         */
        public static CaptureController getActiveController(String instanceId) {
            if (instanceId == null) {
                return null;
            } else {
                Log.d("sttt", "getActiveController. Instance ID: " + instanceId);
                return ControllerManager.getInstance().findController(instanceId);
            }
        }
    }

    Fragment createAuthenticationFragment(String keyAlias, NameValuePair[] assertionParameters, Bundle extras, AuthEventListener listener) throws Exception;

    Fragment createVerifyFragment(String keyAlias, Bundle extras, AuthEventListener listener) throws Exception;

    Fragment createReenrolFragment(String keyAlias, String activationCode, Bundle extras, AuthEventListener listener) throws Exception;

    Fragment createRegistrationFragment(NameValuePair[] assertionParameters, Bundle extras, AuthEventListener listener) throws Exception;
}

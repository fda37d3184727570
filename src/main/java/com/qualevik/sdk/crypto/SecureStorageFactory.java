/*
 * Chooses a key store or storage implementation by walking a preference list of named security
 * strategies and taking the first one that is supported and builds without error. A static table
 * maps each name to a strategy object created once and shared by all calls. Callers can replace
 * the order through the "keyStoreOrder" feature and skip the support check with
 * "useSpecifiedKeyStore". Each public method first requires CryptoManager to be initialized, and a
 * walk that produces nothing ends in CryptoStateException.
 */
package com.qualevik.sdk.crypto;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.qualevik.sdk.crypto.namespace.KeyStoreId;
import com.qualevik.sdk.crypto.keystore.CryptoKeys;
import com.qualevik.sdk.crypto.keystore.HardwareAttestedKeystoreStrategy;
import com.qualevik.sdk.crypto.keystore.HardwareKeystoreApi23Strategy;
import com.qualevik.sdk.crypto.keystore.HardwareOsStrategy;
import com.qualevik.sdk.crypto.keystore.KeystoreStrategy;
import com.qualevik.sdk.crypto.keystore.SoftwareAttestedKeystoreStrategy;
import com.qualevik.sdk.crypto.keystore.SoftwareKeystoreApi23Strategy;
import com.qualevik.sdk.crypto.keystore.SoftwareNoKeystoreStrategy;
import com.qualevik.sdk.crypto.keystore.SoftwareStrategy;
import com.qualevik.sdk.crypto.keystore.ExternalCryptoStrategy;
import com.qualevik.sdk.crypto.keystore2.NamedKeyStore;
import com.qualevik.sdk.crypto.exception.CryptoStateException;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecureStorageFactory {

    /**
     * Default walk order, most preferred first. Names here must match keys of
     * methodImplementations to be usable.
     */
    private static List<String> securityMethodOrder;
    /**
     * One strategy instance per name, created when the class loads and reused across every call
     * and thread.
     */
    private static Map<String, KeystoreStrategy> methodImplementations;

    static {
        // The default order in which security methods get chosen, from the most to the least preferable.
        securityMethodOrder = new ArrayList<>();
        securityMethodOrder.add("HardwareKeystoreAttested");
        securityMethodOrder.add("SoftwareKeystoreAttested");
        securityMethodOrder.add("HardwareOS");
        securityMethodOrder.add("HardwareKeystore");
        securityMethodOrder.add("SoftwareKeystore");
        securityMethodOrder.add("SoftwareNoKeystore");
        securityMethodOrder.add("Software");
        securityMethodOrder.add("TEE");

        // Create a map for strategy lookup.
        methodImplementations = new HashMap<>();
        methodImplementations.put("HardwareKeystoreAttested", new HardwareAttestedKeystoreStrategy());
        methodImplementations.put("SoftwareKeystoreAttested", new SoftwareAttestedKeystoreStrategy());
        methodImplementations.put("HardwareKeystore", new HardwareKeystoreApi23Strategy());
        methodImplementations.put("SoftwareKeystore", new SoftwareKeystoreApi23Strategy());
        methodImplementations.put("SoftwareNoKeystore", new SoftwareNoKeystoreStrategy());
        methodImplementations.put("Software", new SoftwareStrategy());
        methodImplementations.put("HardwareOS", new HardwareOsStrategy());
        methodImplementations.put("TEE", new ExternalCryptoStrategy());
    }

    /**
     * Get the order in which available crypto strategies are preferred.
     */
    private static List<String> getMethodOrder(Bundle features) {
        // A custom list replaces the default entirely rather than being merged with it.
        List<String> order = securityMethodOrder;
        if (features != null) {
            List<String> desiredOrder = parseMethodList(features.getString("keyStoreOrder"));
            if (desiredOrder != null && desiredOrder.size() > 0) {
                order = desiredOrder;
            }
        }
        return order;
    }

    /**
     * Splits on commas and trims each entry, so " TEE , Software" becomes ["TEE", "Software"]. A
     * null spec gives null and an empty spec gives an empty list, and getMethodOrder treats both
     * as no preference.
     */
    private static List<String> parseMethodList(String spec) {
        List<String> ret = null;
        if (spec != null) {
            ret = new ArrayList<>();
            if (spec.length() > 0) {
                String[] parts = spec.split(",");
                for (String part : parts) {
                    ret.add(part.trim());
                }
            }
        }
        return ret;
    }

    private static void checkInitialized() throws CryptoStateException {
        if (!CryptoManager.getInstance().isInitialized()) {
            throw new CryptoStateException("The crypto SDK has not been initialized.");
        }
    }

    /**
     * When true, isSupported is not consulted, so every recognized method in the order is
     * attempted until one builds.
     */
    private static boolean isSpecifiedKeyStoreRequested(Bundle features) {
        boolean ret = false;
        if (features != null) {
            ret = features.getBoolean("useSpecifiedKeyStore", false);
        }
        return ret;
    }

    /**
     * Create a secure key store implementation available on the platform.
     * In case of failure, an exception is thrown.
     */
    public static SecureKeyStore createSecureKeyStore(Context applicationContext, Bundle features) throws CryptoStateException {
        // Throws before any strategy is touched if CryptoManager.init has not completed
        // successfully.
        checkInitialized();

        SecureKeyStore instance = null;
        List<String> order = getMethodOrder(features);
        for (String method : order) {

            // Unknown names, such as the empty entry that "a,,b" leaves in a custom order, are
            // logged and skipped.
            KeystoreStrategy strategy = methodImplementations.get(method);
            if (strategy == null) {
                Log.w("AUTHSDK", "Ignoring unrecognized security method: " + method);
                continue;
            }

            if (isSpecifiedKeyStoreRequested(features) || strategy.isSupported()) {
                try {
                    instance = strategy.createKeyStore(applicationContext, features);
                    // The first strategy that builds wins; strategies after it are neither checked
                    // nor asked to build.
                    break;
                } catch (Exception e) {
                    // A failure only moves the walk on to the next method.
                    Log.e("AUTHSDK", "Failed to get secure storage implementation for security method: " + method + ". Try next method if possible.", e);
                }
            } else {
                Log.w("AUTHSDK", "Ignoring unavailable security method: " + method);
            }
        }
        if (instance == null) {
            throw new CryptoStateException("No secure key store implementation could be created.");
        }
        return instance;
    }

    /**
     * A null namespace falls back to the preference walk. Otherwise a NamedKeyStore is built for
     * that namespace with the secret key obtained for the default algorithm, bypassing the
     * strategy list.
     */
    public static SecureKeyStore createNamedKeyStore(Context applicationContext, String namespace, Bundle features) throws CryptoStateException, NoSuchAlgorithmException {
        checkInitialized();

        SecureKeyStore instance;
        if (namespace == null) {
            instance = createSecureKeyStore(applicationContext, features);
        } else {
            instance = new NamedKeyStore(applicationContext, new KeyStoreId(namespace),
                    CryptoKeys.getSecretKey(applicationContext, CryptoManager.DEFAULT_ALGORITHM), features);
        }
        return instance;
    }

    /**
     * Create a secure storage implementation available on the platform.
     * In case of failure, an exception is thrown.
     */
    public static SecureStorage createDefaultStorage(Context applicationContext) throws CryptoStateException {
        // An empty Bundle means the default order and the normal support check.
        return createSecureStorage(applicationContext, new Bundle());
    }

    /**
     * Throws CryptoStateException when CryptoManager is not initialized, or when every method in
     * the order is unrecognized, unsupported or fails to build.
     */
    public static SecureStorage createSecureStorage(Context applicationContext, Bundle features) throws CryptoStateException {
        checkInitialized();

        SecureStorage instance = null;
        List<String> order = getMethodOrder(features);
        // Same selection rules as createSecureKeyStore, but each strategy builds a storage.
        for (String method : order) {

            KeystoreStrategy strategy = methodImplementations.get(method);
            if (strategy == null) {
                Log.w("AUTHSDK", "Ignoring unrecognized security method: " + method);
                continue;
            }

            if (isSpecifiedKeyStoreRequested(features) || strategy.isSupported()) {
                try {
                    instance = strategy.createStorage(applicationContext, features);
                    break;
                } catch (Exception e) {
                    Log.e("AUTHSDK", "Failed to get secure storage implementation for security method: " + method + ". Try next method if possible.", e);
                }
            } else {
                Log.w("AUTHSDK", "Ignoring unavailable security method: " + method);
            }
        }
        if (instance == null) {
            throw new CryptoStateException("No secure storage implementation could be created.");
        }
        return instance;
    }

}

/*
 * Checks which key store strategy the factory picks and that each store or storage it returns can
 * sign, encrypt and keep values. Each test first calls init, which installs or removes the device
 * key store provider, then initialises the crypto manager and asserts that its callback reported
 * null and that the result is not TEE-backed. tearDown removes the provider again, so the next
 * test chooses for itself. Signatures are checked outside the store with a standard ECDSA verifier
 * against the public key the store reports for the label.
 */
package com.qualevik.sdk.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Signature;

import standin.keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageFactoryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void init(boolean deviceKeyStore) {
        if (deviceKeyStore) {
            AndroidKeyStoreProvider.install();
        } else {
            AndroidKeyStoreProvider.uninstall();
        }
        // The slot starts as an error, so if init never calls back before returning, the null
        // assertion below fails instead of passing; null from the callback means success.
        Throwable[] result = {new AssertionError("no callback")};
        // This device has no TEE framework: init completes on the other strategies.
        CryptoManager.getInstance().init(context, null, t -> result[0] = t);
        assertNull(result[0]);
        assertFalse(CryptoManager.getInstance().isTeeBacked());
    }

    @After
    public void tearDown() {
        AndroidKeyStoreProvider.uninstall();
    }

    private static void assertSignsAndVerifies(SecureKeyStore store, String label) throws Exception {
        byte[] data = "challenge".getBytes();
        byte[] signature = store.sign(label, data);
        // SHA256withECDSA has to match the scheme the store signs with; verifying outside the
        // store shows the signature belongs to the public key reported for that label.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(store.getPublicKey(label));
        verifier.update(data);
        assertTrue(verifier.verify(signature));
    }

    @Test
    public void namedKeyPairSignsAndIsRemoved() throws Exception {
        init(true);
        Bundle options = new Bundle();
        options.putString("key.property.algorithm", "EC");
        SecureKeyStore store = SecureStorageFactory.createSecureKeyStore(context, options);
        // With the device key store provider installed and EC requested under
        // key.property.algorithm, the factory reports its choice as SoftwareKeystoreAttested.
        assertEquals("SoftwareKeystoreAttested", store.getType());
        store.generateKeyPair("uaf-key", null);
        assertSignsAndVerifies(store, "uaf-key");

        // deleteKey returns true for a key it removed, and containsKey must be false afterwards.
        assertTrue(store.deleteKey("uaf-key"));
        assertFalse(store.containsKey("uaf-key"));
    }

    @Test
    public void secretKeyRoundTrip() throws Exception {
        init(true);
        SecureKeyStore store = SecureStorageFactory.createSecureKeyStore(context, new Bundle());
        store.generateKey("default_enc_key", new Bundle());
        byte[] encrypted = store.encrypt("default_enc_key", "finger ids".getBytes());
        // A second generateKey keeps the key, so earlier data still decrypts.
        store.generateKey("default_enc_key", new Bundle());
        assertArrayEquals("finger ids".getBytes(), store.decrypt("default_enc_key", encrypted));
    }

    @Test
    public void storedValueSurvivesReadingAndIsGoneAfterRemoval() throws Exception {
        init(true);
        Bundle options = new Bundle();
        // Naming only Software and setting useSpecifiedKeyStore pins the storage to that one
        // strategy.
        options.putString("keyStoreOrder", "Software");
        options.putBoolean("useSpecifiedKeyStore", true);
        SecureStorage storage = SecureStorageFactory.createSecureStorage(context, options);
        storage.write("auth-a001", "3".getBytes());
        assertTrue(storage.contains("auth-a001"));
        assertArrayEquals("3".getBytes(), storage.read("auth-a001"));
        // A second read returns the same bytes, so reading does not consume the stored value.
        assertArrayEquals("3".getBytes(), storage.read("auth-a001"));
        assertTrue(storage.remove("auth-a001"));
        assertFalse(storage.contains("auth-a001"));
        // encrypt and decrypt take no name and must still round-trip after the named value has
        // been removed.
        assertArrayEquals("3".getBytes(), storage.decrypt(storage.encrypt("3".getBytes())));
    }

    @Test
    public void fallsBackToSoftwareKeysWithoutDeviceKeyStore() throws Exception {
        init(false);
        SecureKeyStore store = SecureStorageFactory.createSecureKeyStore(context, new Bundle());
        // Without the provider, an empty options bundle yields the Software type.
        assertEquals("Software", store.getType());
        store.generateKeyPair("uaf-key", null);
        // The key lives in files, so another instance of the store finds it.
        assertSignsAndVerifies(SecureStorageFactory.createSecureKeyStore(context, null), "uaf-key");
    }

    @Test
    public void keyStoreOrderSkipsUnsupportedStrategies() throws Exception {
        init(true);
        Bundle options = new Bundle();
        // HardwareOS is listed first yet the result is Software, so a strategy that cannot be used
        // here is passed over for the next one in the list.
        options.putString("keyStoreOrder", "HardwareOS, Software");
        assertEquals("Software", SecureStorageFactory.createSecureKeyStore(context, options).getType());
    }
}

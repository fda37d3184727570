package com.qualevik.sdk.crypto.keystore2;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.qualevik.sdk.crypto.CryptoManager;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SymmetricCipher;
import com.qualevik.sdk.crypto.exception.CryptoStateException;
import com.qualevik.sdk.crypto.keystore.Base64Codec;
import com.qualevik.sdk.crypto.keystore.CryptoKeys;
import com.qualevik.sdk.crypto.keystore.SdkVersionCheck;
import com.qualevik.sdk.crypto.namespace.KeyStoreId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Named key pairs (EC or RSA, for signing) and secret keys (AES, for encryption). The keystore
 * strategies keep them in the device key store under their label. The software strategies, for
 * devices without one, keep them in app-private "label.public" and "label.private" files
 * encrypted with the storage cipher and key.
 * <p/>
 * Options and per-key features (the latter win): key.property.algorithm (EC or RSA),
 * key.property.authentication.required, key.property.use.crypto.object,
 * key.property.biometric.enroll.invalidate, key.property.attestation.challenge (byte[]) and
 * keystore.property.type, the strategy name returned by getType.
 */
public class NamedKeyStore implements SecureKeyStore {

    private static final String DEVICE_KEY_STORE = "AndroidKeyStore";
    private static final String PUBLIC_SUFFIX = ".public";
    private static final String PRIVATE_SUFFIX = ".private";
    // Without a crypto object the prompt unlocks the key for this long instead of for one use.
    private static final int AUTHENTICATION_VALIDITY_SECONDS = 30;

    private final Context context;
    private final SymmetricCipher cipher;
    private final SecretKey storageKey;
    private final Bundle options;
    // Null for the software strategies.
    private final KeyStore keyStore;
    private String prefix = "";

    /**
     * Throws CryptoStateException when a keystore strategy finds no device key store, so the
     * factory moves on to the next strategy.
     */
    public NamedKeyStore(Context context, SymmetricCipher cipher, SecretKey storageKey, Bundle options) throws CryptoStateException {
        this.context = context;
        this.cipher = cipher;
        this.storageKey = storageKey;
        this.options = (options != null) ? options : new Bundle();
        if ("Software".equals(getType()) || "SoftwareNoKeystore".equals(getType())) {
            keyStore = null;
        } else {
            try {
                KeyStore store = KeyStore.getInstance(DEVICE_KEY_STORE);
                store.load(null);
                keyStore = store;
            } catch (Exception e) {
                throw new CryptoStateException("The device key store is not available: " + e);
            }
        }
    }

    /**
     * Keys of a named store are kept apart from other keys by the namespace in front of their label.
     */
    public NamedKeyStore(Context context, KeyStoreId id, SecretKey storageKey, Bundle options) throws CryptoStateException {
        this(context, CryptoKeys.createCipher(CryptoManager.DEFAULT_ALGORITHM), storageKey, options);
        this.prefix = id.getNamespace() + ".";
    }

    @Override
    public String getType() {
        return options.getString("keystore.property.type");
    }

    @Override
    public boolean containsKey(String label) throws Exception {
        if (keyStore != null) {
            return keyStore.containsAlias(prefix + label);
        }
        return new File(context.getFilesDir(), prefix + label + PRIVATE_SUFFIX).exists();
    }

    /**
     * Signs data with the private key.
     */
    @Override
    public byte[] sign(String label, byte[] token) throws Exception {
        Signature signature = getSignature(label);
        signature.update(token);
        return signature.sign();
    }

    /**
     * Encrypts data with the secret key.
     */
    @Override
    public byte[] encrypt(String label, byte[] token) throws Exception {
        return cipher.encrypt(token, (SecretKey) getKey(label));
    }

    /**
     * Decrypts data encrypted with the secret key.
     */
    @Override
    public byte[] decrypt(String label, byte[] data) throws Exception {
        return cipher.decrypt(data, (SecretKey) getKey(label));
    }

    /**
     * Creates an AES secret key. An existing key under the label is kept.
     */
    @Override
    public void generateKey(String label, Bundle features) throws Exception {
        if (containsKey(label)) {
            return;
        }
        if (keyStore == null) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
            generator.init(256);
            writeKey(label + PRIVATE_SUFFIX, generator.generateKey());
            return;
        }
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(prefix + label,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256);
        applyAccess(builder, merge(features));
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, DEVICE_KEY_STORE);
        generator.init(builder.build());
        generator.generateKey();
    }

    /**
     * Creates a signing key pair. An existing key under the label is kept.
     */
    @Override
    public void generateKeyPair(String label, Bundle features) throws Exception {
        if (containsKey(label)) {
            return;
        }
        Bundle params = merge(features);
        boolean ec = !"RSA".equals(params.getString("key.property.algorithm", "EC"));
        String algorithm = ec ? KeyProperties.KEY_ALGORITHM_EC : KeyProperties.KEY_ALGORITHM_RSA;
        if (keyStore == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
            if (ec) {
                generator.initialize(new ECGenParameterSpec("secp256r1"));
            } else {
                generator.initialize(2048);
            }
            KeyPair keyPair = generator.generateKeyPair();
            writeKey(label + PUBLIC_SUFFIX, keyPair.getPublic());
            writeKey(label + PRIVATE_SUFFIX, keyPair.getPrivate());
            return;
        }
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(prefix + label,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setDigests(KeyProperties.DIGEST_SHA256);
        if (ec) {
            builder.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"));
        } else {
            builder.setKeySize(2048).setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1);
        }
        applyAccess(builder, params);
        byte[] challenge = params.getByteArray("key.property.attestation.challenge");
        if (challenge != null && SdkVersionCheck.isAttestationSupported()) {
            builder.setAttestationChallenge(challenge);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, DEVICE_KEY_STORE);
        generator.initialize(builder.build());
        generator.generateKeyPair();
    }

    /**
     * Returns a Signature initialised for signing with the private key. A key that needs user
     * authentication signs only after the prompt has authorised this Signature.
     */
    @Override
    public Signature getSignature(String label) throws Exception {
        Key key = getKey(label);
        if (!(key instanceof PrivateKey)) {
            throw new InvalidKeyException("No private key: " + label);
        }
        Signature signature = Signature.getInstance(KeyProperties.KEY_ALGORITHM_EC.equals(key.getAlgorithm())
                ? "SHA256withECDSA" : "SHA256withRSA");
        signature.initSign((PrivateKey) key);
        return signature;
    }

    /**
     * Null when there is no key pair under the label.
     */
    @Override
    public PublicKey getPublicKey(String label) throws Exception {
        if (keyStore != null) {
            Certificate certificate = keyStore.getCertificate(prefix + label);
            return certificate == null ? null : certificate.getPublicKey();
        }
        return (PublicKey) readKey(label + PUBLIC_SUFFIX);
    }

    /**
     * Removes the key. Returns whether there was one.
     */
    @Override
    public boolean deleteKey(String label) throws Exception {
        if (keyStore != null) {
            boolean exists = keyStore.containsAlias(prefix + label);
            if (exists) {
                keyStore.deleteEntry(prefix + label);
            }
            return exists;
        }
        boolean removedPrivate = context.deleteFile(prefix + label + PRIVATE_SUFFIX);
        return context.deleteFile(prefix + label + PUBLIC_SUFFIX) || removedPrivate;
    }

    /**
     * The key pair's certificate chain (the attestation when one was requested), each
     * certificate Base64 encoded, separated by commas. Null for software keys.
     */
    @Override
    public String getKeyAttestation(String label) throws Exception {
        Certificate[] chain = (keyStore != null) ? keyStore.getCertificateChain(prefix + label) : null;
        if (chain == null) {
            return null;
        }
        StringBuilder encoded = new StringBuilder();
        for (Certificate certificate : chain) {
            if (encoded.length() > 0) {
                encoded.append(',');
            }
            encoded.append(Base64Codec.encode(certificate.getEncoded()));
        }
        return encoded.toString();
    }

    private Bundle merge(Bundle features) {
        Bundle params = new Bundle(options);
        if (features != null) {
            params.putAll(features);
        }
        return params;
    }

    private void applyAccess(KeyGenParameterSpec.Builder builder, Bundle params) {
        boolean authRequired = params.getBoolean("key.property.authentication.required", false);
        builder.setUserAuthenticationRequired(authRequired);
        if (authRequired && !params.getBoolean("key.property.use.crypto.object", true)) {
            builder.setUserAuthenticationValidityDurationSeconds(AUTHENTICATION_VALIDITY_SECONDS);
        }
        if (authRequired && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setInvalidatedByBiometricEnrollment(params.getBoolean("key.property.biometric.enroll.invalidate", true));
        }
    }

    /**
     * Null when there is no key under the label.
     */
    private Key getKey(String label) throws Exception {
        if (keyStore != null) {
            return keyStore.getKey(prefix + label, null);
        }
        return readKey(label + PRIVATE_SUFFIX);
    }

    private void writeKey(String fileName, Key key) throws Exception {
        ByteArrayOutputStream serialized = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(serialized)) {
            out.writeObject(key);
        }
        try (FileOutputStream fos = context.openFileOutput(prefix + fileName, Context.MODE_PRIVATE)) {
            fos.write(cipher.encrypt(serialized.toByteArray(), storageKey));
        }
    }

    private Key readKey(String fileName) throws Exception {
        File file = new File(context.getFilesDir(), prefix + fileName);
        if (!file.exists()) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cipher.decrypt(data, storageKey)))) {
            return (Key) in.readObject();
        }
    }
}

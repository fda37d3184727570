// Stand-in for the device key store (Robolectric has none): a JCA provider named "AndroidKeyStore" keeping keys in memory.
package standin.keystore;

import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.CipherSpi;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys are generated from KeyGenParameterSpec (EC and RSA key pairs, AES secret keys); KeyInfo
 * reports the spec's authentication and enrolment settings and software (not secure hardware)
 * storage. Each key pair gets a one-certificate chain holding its public key.
 */
public final class AndroidKeyStoreProvider extends Provider {

    private static final class Entry {
        final Key key;
        final Certificate certificate;
        final KeyGenParameterSpec spec;
        final Date created = new Date();
        final List<?> fingerprints = enrolledFingerprints();

        Entry(Key key, PublicKey publicKey, KeyGenParameterSpec spec) {
            this.key = key;
            this.certificate = (publicKey == null) ? null : new StandInCertificate(publicKey);
            this.spec = spec;
        }
    }

    private static final Map<String, Entry> entries = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Installs a fresh, empty key store in place of any earlier one.
     */
    public static void install() {
        uninstall();
        Security.addProvider(new AndroidKeyStoreProvider());
        Security.insertProviderAt(new Workaround(), 1);
    }

    public static void uninstall() {
        Security.removeProvider("AndroidKeyStore");
        Security.removeProvider("AndroidKeyStoreBCWorkaround");
        entries.clear();
    }

    private AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the device key store");
        String name = AndroidKeyStoreProvider.class.getName();
        put("KeyStore.AndroidKeyStore", name + "$Store");
        put("KeyPairGenerator.EC", name + "$EcGenerator");
        put("KeyPairGenerator.RSA", name + "$RsaGenerator");
        put("KeyGenerator.AES", name + "$AesGenerator");
        // Only EC and RSA key factories are registered, so no SecretKeyFactory gives KeyInfo for
        // AES keys as the Android key store's does.
        put("KeyFactory.EC", name + "$InfoFactory");
        put("KeyFactory.RSA", name + "$InfoFactory");
    }

    private static KeyGenParameterSpec toSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        // Only KeyGenParameterSpec is accepted here, while the Android key store's generators also
        // take the older KeyPairGeneratorSpec.
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
        }
        return (KeyGenParameterSpec) params;
    }

    public static class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Entry entry = entries.get(alias);
            // Only secret keys are swapped for an InvalidatedKey, and the check runs again on each
            // read, so restoring the old fingerprints makes the key usable again. On a phone,
            // invalidation is permanent and covers private keys too.
            if (entry != null && entry.key instanceof SecretKey && entry.spec.isUserAuthenticationRequired()
                    && entry.spec.isInvalidatedByBiometricEnrollment() && !entry.fingerprints.equals(enrolledFingerprints())) {
                return new InvalidatedKey();
            }
            return entry == null ? null : entry.key;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.certificate;
        }
        @Override public Date engineGetCreationDate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.created;
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // Every import is rejected here, unlike the Android key store, which accepts keys
            // through setEntry with KeyProtection and also stores trusted certificates.
            throw new KeyStoreException("Importing keys is not supported");
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Importing keys is not supported");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Importing certificates is not supported");
        }
        @Override public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }
        @Override public Enumeration<String> engineAliases() {
            synchronized (entries) {
                return Collections.enumeration(new ArrayList<>(entries.keySet()));
            }
        }
        @Override public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }
        @Override public int engineSize() {
            return entries.size();
        }
        @Override public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }
        @Override public boolean engineIsCertificateEntry(String alias) {
            return false;
        }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The device key store cannot be exported");
        }
        /**
         * Stream and password are ignored here, while the Android key store throws if either is
         * non-null.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {
        }
    }

    private abstract static class PairGenerator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;

        PairGenerator(String algorithm) {
            this.algorithm = algorithm;
        }
        @Override public void initialize(int keySize, SecureRandom random) {
            throw new IllegalArgumentException("KeyGenParameterSpec required");
        }
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = toSpec(params);
        }
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
                if (KeyProperties.KEY_ALGORITHM_EC.equals(algorithm)) {
                    AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                    generator.initialize(curve != null ? curve : new ECGenParameterSpec("secp256r1"));
                } else {
                    generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                }
                // The pair comes from whichever other provider serves this algorithm, so its
                // private key exposes its encoding. Android key store private keys return null
                // from getEncoded.
                KeyPair keyPair = generator.generateKeyPair();
                entries.put(spec.getKeystoreAlias(), new Entry(keyPair.getPrivate(), keyPair.getPublic(), spec));
                return keyPair;
            } catch (Exception e) {
                throw new IllegalStateException("Key generation failed", e);
            }
        }
    }

    public static class EcGenerator extends PairGenerator {
        public EcGenerator() {
            super(KeyProperties.KEY_ALGORITHM_EC);
        }
    }

    public static class RsaGenerator extends PairGenerator {
        public RsaGenerator() {
            super(KeyProperties.KEY_ALGORITHM_RSA);
        }
    }

    public static class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalArgumentException("KeyGenParameterSpec required");
        }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = toSpec(params);
        }
        @Override protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalArgumentException("KeyGenParameterSpec required");
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 128) / 8];
            new SecureRandom().nextBytes(bytes);
            // This plain SecretKeySpec returns its bytes from getEncoded, where an Android key
            // store secret key returns null.
            SecretKey key = new SecretKeySpec(bytes, KeyProperties.KEY_ALGORITHM_AES);
            entries.put(spec.getKeystoreAlias(), new Entry(key, null, spec));
            return key;
        }
    }

    /** The phone's enrolled fingerprints; a new enrolment makes new ones. */
    private static List<?> enrolledFingerprints() {
        FingerprintManager sensor = RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class);
        return new ArrayList<>((List<?>) ReflectionHelpers.callInstanceMethod(sensor, "getEnrolledFingerprints"));
    }

    /** A secret key whose fingerprints changed since it was made: no cipher takes it any more. */
    private static final class InvalidatedKey implements SecretKey {
        @Override public String getAlgorithm() {
            return KeyProperties.KEY_ALGORITHM_AES;
        }
        @Override public String getFormat() {
            return null;
        }
        @Override public byte[] getEncoded() {
            return null;
        }
    }

    /** As on a phone, the key store's ciphers come before all others and take only its keys. */
    private static final class Workaround extends Provider {
        Workaround() {
            super("AndroidKeyStoreBCWorkaround", "1.0", "Key store ciphers");
            // Only this one transformation is registered, and its cipher rejects every key, so
            // valid keys fall through to software providers. The Android workaround provider
            // serves many transformations and works with the store's valid keys.
            put("Cipher.AES/CBC/PKCS7Padding", InvalidatedCipher.class.getName());
            put("Cipher.AES/CBC/PKCS7Padding SupportedKeyClasses", InvalidatedKey.class.getName());
        }
    }

    public static class InvalidatedCipher extends CipherSpi {
        @Override protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
            throw new KeyPermanentlyInvalidatedException();
        }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
            throw new KeyPermanentlyInvalidatedException();
        }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
            throw new KeyPermanentlyInvalidatedException();
        }
        @Override protected void engineSetMode(String mode) { }
        @Override protected void engineSetPadding(String padding) { }
        @Override protected int engineGetBlockSize() {
            return 16;
        }
        @Override protected int engineGetOutputSize(int inputLen) {
            throw new IllegalStateException("Not initialised");
        }
        @Override protected byte[] engineGetIV() {
            return null;
        }
        @Override protected AlgorithmParameters engineGetParameters() {
            return null;
        }
        @Override protected byte[] engineUpdate(byte[] input, int offset, int len) {
            throw new IllegalStateException("Not initialised");
        }
        @Override protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) {
            throw new IllegalStateException("Not initialised");
        }
        @Override protected byte[] engineDoFinal(byte[] input, int offset, int len) {
            throw new IllegalStateException("Not initialised");
        }
        @Override protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset) {
            throw new IllegalStateException("Not initialised");
        }
    }

    /**
     * Only turns a stored private key into its KeyInfo.
     */
    public static class InfoFactory extends KeyFactorySpi {
        @Override protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Importing keys is not supported");
        }
        @Override protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Importing keys is not supported");
        }
        @Override protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpecClass) throws InvalidKeySpecException {
            if (!KeyInfo.class.equals(keySpecClass)) {
                throw new InvalidKeySpecException("Only KeyInfo is available");
            }
            synchronized (entries) {
                for (Entry entry : entries.values()) {
                    if (entry.key.equals(key)) {
                        KeyGenParameterSpec s = entry.spec;
                        // The key size is whatever the spec held, which is -1 when the spec set
                        // none, whereas the Android KeyInfo gives the key's real size. The
                        // secure-hardware flags are fixed at false and the security level at
                        // software.
                        return keySpecClass.cast(new KeyInfo(s.getKeystoreAlias(), false, KeyProperties.ORIGIN_GENERATED,
                                s.getKeySize(), s.getKeyValidityStart(), s.getKeyValidityForOriginationEnd(),
                                s.getKeyValidityForConsumptionEnd(), s.getPurposes(), s.getEncryptionPaddings(),
                                s.getSignaturePaddings(), s.getDigests(), s.getBlockModes(),
                                s.isUserAuthenticationRequired(), s.getUserAuthenticationValidityDurationSeconds(),
                                s.getUserAuthenticationType(), false, s.isUserAuthenticationValidWhileOnBody(),
                                s.isUnlockedDeviceRequired(), s.isUserPresenceRequired(),
                                s.isInvalidatedByBiometricEnrollment(), s.isUserConfirmationRequired(),
                                KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT));
                    }
                }
            }
            throw new InvalidKeySpecException("Not a key of this store");
        }
        @Override protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            throw new InvalidKeyException("Importing keys is not supported");
        }
    }

    /**
     * Carries the public key; the encoding is the public key's.
     */
    private static final class StandInCertificate extends Certificate {
        private final PublicKey publicKey;

        StandInCertificate(PublicKey publicKey) {
            // This is not an X509Certificate: its encoding is the bare public key and verify
            // throws. The Android key store instead issues a self-signed X.509 certificate for
            // each generated pair.
            super("X.509");
            this.publicKey = publicKey;
        }
        @Override public byte[] getEncoded() {
            return publicKey.getEncoded();
        }
        @Override public void verify(PublicKey key) {
            throw new UnsupportedOperationException("Stand-in certificate");
        }
        @Override public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException("Stand-in certificate");
        }
        @Override public String toString() {
            return "Stand-in certificate for " + publicKey.getAlgorithm() + " key";
        }
        @Override public PublicKey getPublicKey() {
            return publicKey;
        }
    }
}

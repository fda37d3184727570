/*
 * Builds the encryptor for the "CDEM1" scheme. Each create() call draws its own 256-bit content
 * key, and the returned encryptor uses that key for every encrypt() call. encrypt() needs init()
 * first, because it reads the IV and public key from the parameters.
 */
package com.qualevik.sdk.crypto.encryption;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class DataEncryptorFactory {

    /**
     * "CDEM1": AES-256-CBC under a content key drawn for this encryptor; the content key, followed
     * by the request's nonce and id, travels RSA-OAEP encrypted under the server's public key.
     */
    public static DataEncryptor create(String scheme) throws Exception {
        // Any other scheme name, including null, is rejected.
        if (!"CDEM1".equals(scheme)) {
            throw new IllegalArgumentException("Unsupported encryption scheme: " + scheme);
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        final SecretKey contentKey = generator.generateKey();
        return new DataEncryptor() {
            private EncryptionParameters parameters;

            @Override
            public void init(EncryptionParameters parameters) {
                this.parameters = parameters;
            }

            @Override
            public Object encrypt(byte[] data) throws Exception {
                byte[] iv = parameters.getIv();
                // Without an IV on the parameters, each call draws a fresh 16-byte IV, the AES
                // block size.
                if (iv == null) {
                    iv = new byte[16];
                    new SecureRandom().nextBytes(iv);
                }
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, contentKey, new IvParameterSpec(iv));
                byte[] encrypted = cipher.doFinal(data);

                Cipher keyCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                keyCipher.init(Cipher.ENCRYPT_MODE, parameters.getPublicKey());
                // The RSA input is 32 key bytes, the nonce and 4 id bytes, and all of it has to
                // fit within the OAEP limit of the server's key.
                byte[] encryptedKey = keyCipher.doFinal(parameters.bind(contentKey.getEncoded()));
                return new EncryptedData(iv, encrypted, encryptedKey);
            }
        };
    }
}

package com.qualevik.sdk.authenticator.capture.processing;

import android.os.Bundle;
import android.util.Base64;

import com.qualevik.sdk.crypto.encryption.DataEncryptor;
import com.qualevik.sdk.crypto.encryption.DataEncryptorFactory;
import com.qualevik.sdk.crypto.encryption.EncryptedData;
import com.qualevik.sdk.crypto.encryption.EncryptionParameters;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

/**
 * Class to encrypt data.
 */
public class CaptureEncryptor implements CaptureProcessor {

    private EncryptionParameters cdemRequest;
    private DataEncryptor cdemSession;

    private int requestCount = 0;

    @Override
    public void process(byte[] value, byte[] additionalValue, Bundle input, Bundle output) throws Exception {

        // Each capture is encrypted with its own session and parameters.
        cdemSession = null;
        cdemRequest = null;

        // Encrypt the value.
        EncryptedData encryptedData = encryptCapture(value, input, output);
        if (additionalValue != null) {
            // Encrypt the additional value with the same initialisation vector.
            EncryptedData encryptedAdditionalData = encryptWithKey(additionalValue, encryptedData.getIv(), getPublicKey(input));
            // Put encrypted additional value in output.
            output.putString("capture.data.verify", Base64.encodeToString(encryptedAdditionalData.getData(), Base64.URL_SAFE | Base64.NO_WRAP));
        }
    }

    /**
     * Encrypt the data.
     * The initialisation vector (iv) is retrieved from the supplied bundle.
     * @param value The data
     * @param input The input bundle
     * @param output The output bundle
     * @return The encrypted data
     * @throws Exception If a failure occurs
     */
    private EncryptedData encryptCapture(byte[] value, Bundle input, Bundle output) throws Exception {

        byte[] iv = input.getByteArray("ados.iv");

        EncryptedData encryptedData = encryptWithKey(value, iv, getPublicKey(input));

        output.putString("capture.schemeId", "CDEM1");
        output.putString("capture.iv", Base64.encodeToString(encryptedData.getIv(), Base64.URL_SAFE | Base64.NO_WRAP));
        output.putString("capture.data", Base64.encodeToString(encryptedData.getData(), Base64.URL_SAFE | Base64.NO_WRAP));
        output.putString("capture.cdek", Base64.encodeToString(encryptedData.getEncryptedKey(), Base64.URL_SAFE | Base64.NO_WRAP));

        return encryptedData;
    }

    private EncryptedData encryptWithKey(byte[] value, byte[] iv, PublicKey publicKey) throws Exception {

        // The session and its parameters are created once per capture and reused for its additional value.
        if(cdemSession == null) {
            cdemSession = DataEncryptorFactory.create("CDEM1");
            cdemRequest = new EncryptionParameters(requestCount++, randomBytes(8), publicKey);
        }
        cdemRequest.setIv(iv);
        cdemSession.init(cdemRequest);

        return (EncryptedData)cdemSession.encrypt(value);
    }

    private PublicKey getPublicKey(Bundle input) throws Exception {

        byte[] pubKeyBytes = input.getByteArray("dek");
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(new X509EncodedKeySpec(pubKeyBytes));
    }

    private byte[] randomBytes(int numBytes) throws GeneralSecurityException{
        byte[] bytes = new byte[numBytes];
        SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
        secureRandom.nextBytes(bytes);
        return bytes;
    }

}

package com.qualevik.fido.client.sdk.reg;

import android.os.Bundle;

import ados.auth.SdkAuthenticatorHolder;
import ados.crypto.ChallengeHasher;
import ados.tlv.AttestationTag;
import ados.tlv.TlvWriter;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorRegistrationAssertion;
import com.qualevik.fido.client.sdk.model.Extension;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

/**
 * Builds the UAFV1 TLV registration assertion (FIDO UAF Authenticator Commands, Register
 * command): the key registration data (KRD) that gets signed, then the assertion around it.
 */
public class AssertionBuilder {

    private static final int UAF_ALG_KEY_ECC_X962_DER = 0x101;
    private static final int UAF_ALG_KEY_RSA_2048_DER = 0x103;
    private static final int ALG_SIGN_RSASSA_PKCSV15_SHA256_RAW = 0x08;
    private static final int TAG_ATTESTATION_CERT = 0x2E05;

    /**
     * The TAG_UAFV1_KRD block for a newly generated key; its public key is read back from the
     * key store that holds it (keyHandle).
     */
    public static byte[] buildAssertionData(SdkAuthenticatorHolder holder, String finalChallenge,
                                            String keyId, String keyHandle) throws Exception {
        Authenticator authenticator = holder.getAuthenticator();
        short algorithm = authenticator.getAuthenticationAlgorithm();
        byte[] publicKey = holder.getSdkAuthenticator().decrypt(keyId, keyHandle);
        byte[] assertionInfo = new TlvWriter()
                .putShort(holder.getSdkAuthenticator().getVersionCode())
                .putByte(0x01)
                .putShort(algorithm)
                .putShort(algorithm == ALG_SIGN_RSASSA_PKCSV15_SHA256_RAW ? UAF_ALG_KEY_RSA_2048_DER : UAF_ALG_KEY_ECC_X962_DER)
                .toByteArray();
        byte[] krd = new TlvWriter()
                .put(TlvWriter.TAG_AAID, authenticator.getAaid().getBytes("UTF-8"))
                .put(TlvWriter.TAG_ASSERTION_INFO, assertionInfo)
                .put(TlvWriter.TAG_FINAL_CHALLENGE_HASH, ChallengeHasher.hash(algorithm, finalChallenge.getBytes("UTF-8")))
                .put(TlvWriter.TAG_KEYID, keyId.getBytes("US-ASCII"))
                .put(TlvWriter.TAG_COUNTERS, new TlvWriter().putInt(0).putInt(0).toByteArray())
                .put(TlvWriter.TAG_PUB_KEY, publicKey)
                .toByteArray();
        return new TlvWriter().put(TlvWriter.TAG_UAFV1_KRD, krd).toByteArray();
    }

    /**
     * The registration assertion: the signed KRD with basic full attestation when a certificate
     * is given, else surrogate attestation (signed with the new key itself). A key attestation
     * the authenticator returned goes into the Android key attestation extension.
     */
    public static AuthenticatorRegistrationAssertion buildRegistrationAssertion(byte[] data, byte[] signature,
                                                                                byte[] certificate, Bundle keyData) {
        TlvWriter attestation = new TlvWriter().put(TlvWriter.TAG_SIGNATURE, signature);
        if (certificate != null) {
            attestation.put(TAG_ATTESTATION_CERT, certificate);
        }
        AttestationTag tag = (certificate != null) ? AttestationTag.TAG_ATTESTATION_BASIC_FULL : AttestationTag.TAG_ATTESTATION_BASIC_SURROGATE;
        byte[] body = new TlvWriter()
                .put(tag.value, attestation.toByteArray())
                .toByteArray();
        byte[] content = new byte[data.length + body.length];
        System.arraycopy(data, 0, content, 0, data.length);
        System.arraycopy(body, 0, content, data.length, body.length);

        AuthenticatorRegistrationAssertion assertion = new AuthenticatorRegistrationAssertion();
        assertion.assertionScheme = "UAFV1TLV";
        assertion.assertion = UafMessageUtils.base64UrlEncode(new TlvWriter().put(TlvWriter.TAG_UAFV1_REG_ASSERTION, content).toByteArray());
        if (keyData != null && keyData.getString("key.attestation") != null) {
            Extension extension = new Extension();
            extension.id = "fido.uaf.android.key_attestation";
            extension.data = keyData.getString("key.attestation");
            assertion.exts = new Extension[] { extension };
        }
        return assertion;
    }
}

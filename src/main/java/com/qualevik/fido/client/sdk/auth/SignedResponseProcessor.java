package com.qualevik.fido.client.sdk.auth;

import android.util.Base64;

import ados.auth.SdkAuthenticatorHolder;
import ados.crypto.ChallengeHasher;
import ados.store.RegistrationStore;
import ados.store.UserRecord;
import ados.tlv.TlvWriter;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.internal.SdkContext;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorSignAssertion;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.security.SecureRandom;
import java.util.Collection;

/**
 * Signs the UAFV1 TLV authentication assertion (FIDO UAF Authenticator Commands, Sign command)
 * with the registered key, counting the key's signatures.
 */
public class SignedResponseProcessor implements AuthenticationExecutor<SdkAuthenticatorHolder> {

    private final String finalChallenge;
    private final String keyId;
    private final String appId;
    private final Transaction transaction;

    public SignedResponseProcessor(String finalChallenge, String keyId, String appId, Transaction transaction) {
        this.finalChallenge = finalChallenge;
        this.keyId = keyId;
        this.appId = appId;
        this.transaction = transaction;
    }

    @Override
    public void executeRequests(Collection<AuthenticatorRecord<SdkAuthenticatorHolder>> records) throws Exception {
        RegistrationStore store = SdkContext.getInstance().getStore();
        String uafKeyId = UafMessageUtils.uafEncodeKeyId(keyId.getBytes("US-ASCII"));
        for (AuthenticatorRecord<SdkAuthenticatorHolder> record : records) {
            SdkAuthenticatorHolder holder = record.entry.getAuthenticator();
            Authenticator authenticator = holder.getAuthenticator();
            UserRecord registration = null;
            for (UserRecord candidate : store.findEntries(authenticator.getAaid(), appId)) {
                if (candidate.getKeyID().equals(uafKeyId)) {
                    registration = candidate;
                }
            }
            if (registration == null) {
                throw new UafProcessingException(Error.KEY_DISAPPEARED_PERMANENTLY);
            }
            int signCounter = registration.nextSignCounter();
            store.update(registration);

            short algorithm = authenticator.getAuthenticationAlgorithm();
            byte[] nonce = new byte[8];
            new SecureRandom().nextBytes(nonce);
            byte[] transactionHash = (transaction != null)
                    ? ChallengeHasher.hash(algorithm, Base64.decode(transaction.content, Base64.URL_SAFE))
                    : new byte[0];
            byte[] assertionInfo = new TlvWriter()
                    .putShort(holder.getSdkAuthenticator().getVersionCode())
                    .putByte(transaction != null ? 0x02 : 0x01)
                    .putShort(algorithm)
                    .toByteArray();
            byte[] signedData = new TlvWriter().put(TlvWriter.TAG_UAFV1_SIGNED_DATA, new TlvWriter()
                    .put(TlvWriter.TAG_AAID, authenticator.getAaid().getBytes("UTF-8"))
                    .put(TlvWriter.TAG_ASSERTION_INFO, assertionInfo)
                    .put(TlvWriter.TAG_AUTHENTICATOR_NONCE, nonce)
                    .put(TlvWriter.TAG_FINAL_CHALLENGE_HASH, ChallengeHasher.hash(algorithm, finalChallenge.getBytes("UTF-8")))
                    .put(TlvWriter.TAG_TRANSACTION_CONTENT_HASH, transactionHash)
                    .put(TlvWriter.TAG_KEYID, keyId.getBytes("US-ASCII"))
                    .put(TlvWriter.TAG_COUNTERS, new TlvWriter().putInt(signCounter).toByteArray())
                    .toByteArray()).toByteArray();

            byte[] signature = holder.getSdkAuthenticator().signData(keyId, registration.getKeyHandle(), signedData);
            byte[] assertion = new TlvWriter().put(TlvWriter.TAG_UAFV1_AUTH_ASSERTION,
                    concat(signedData, new TlvWriter().put(TlvWriter.TAG_SIGNATURE, signature).toByteArray())).toByteArray();

            record.signAssertion = new AuthenticatorSignAssertion();
            record.signAssertion.assertionScheme = "UAFV1TLV";
            record.signAssertion.assertion = UafMessageUtils.base64UrlEncode(assertion);
        }
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}

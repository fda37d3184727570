package com.qualevik.sdk.authenticator.srp;

import android.os.Bundle;
import android.util.Base64;

import org.bouncycastle.crypto.agreement.srp.SRP6Client;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.SRP6GroupParameters;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * The client side of an SRP-6a passcode exchange (RFC 5054 2048-bit group, SHA-256). The server's
 * values arrive in the extensions: "srp.identity" (defaults to the authenticator id), "srp.salt"
 * and "srp.B", and its proof "srp.M2" in the response; all byte values Base64.
 */
public class SrpSession {

    private static final SRP6GroupParameters GROUP = SRP6StandardGroups.rfc5054_2048;

    private final String authenticatorId;
    private SRP6Client client;

    SrpSession(String authenticatorId) {
        this.authenticatorId = authenticatorId;
    }

    /**
     * Enrolment gives "salt:verifier" for a fresh salt; authentication gives "A:M1" against the
     * server's salt and B.
     */
    public byte[] computeCredential(String passcode, Bundle extensions, boolean enrol) throws Exception {
        byte[] identity = extensions.getString("srp.identity", authenticatorId).getBytes(StandardCharsets.UTF_8);
        byte[] password = passcode.getBytes(StandardCharsets.UTF_8);
        String credential;
        if (enrol) {
            byte[] salt = new byte[32];
            new SecureRandom().nextBytes(salt);
            SRP6VerifierGenerator generator = new SRP6VerifierGenerator();
            generator.init(GROUP, new SHA256Digest());
            credential = encode(salt) + ":" + encode(generator.generateVerifier(salt, identity, password));
        } else {
            client = new SRP6Client();
            client.init(GROUP, new SHA256Digest(), new SecureRandom());
            BigInteger a = client.generateClientCredentials(decode(extensions.getString("srp.salt")), identity, password);
            client.calculateSecret(new BigInteger(1, decode(extensions.getString("srp.B"))));
            credential = encode(a) + ":" + encode(client.calculateClientEvidenceMessage());
        }
        return credential.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @return true when the server's proof M2 matches this session's exchange.
     */
    public boolean verifyMutualAuthentication(Bundle extensions, Bundle serverResponse) {
        try {
            String m2 = serverResponse.getString("srp.M2");
            return client != null && m2 != null && client.verifyServerEvidenceMessage(new BigInteger(1, decode(m2)));
        } catch (Exception e) {
            return false;
        }
    }

    private static String encode(BigInteger value) {
        return encode(value.toByteArray());
    }

    private static String encode(byte[] value) {
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    private static byte[] decode(String value) {
        return Base64.decode(value, Base64.NO_WRAP);
    }
}

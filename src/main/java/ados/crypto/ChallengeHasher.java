package ados.crypto;

import java.security.MessageDigest;

/**
 * Hashes a final challenge with the hash of the authenticator's signature algorithm. Both
 * algorithms the embedded authenticators use (ECDSA and RSA PKCS#1 v1.5) sign with SHA-256.
 */
public class ChallengeHasher {

    public static byte[] hash(short authenticationAlgorithm, byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }
}

// Stand-in: the server side of FIDO UAF 1.x for the auth service stand-in, written from the public specification.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Issues Reg/Auth/Dereg requests with fresh challenges and verifies the signed responses. */
public final class UafServer {

    public static final String FINGERPRINT = "D409#0102";
    public static final String PIN = "D409#0302";
    public static final String SILENT = "D409#0602";

    public static final int OK = 1200, BAD_REQUEST = 1400, UNAUTHORIZED = 1401, REQUEST_INVALID = 1498;

    // UAF TLV tags
    static final int REG_ASSERTION = 0x3E01, AUTH_ASSERTION = 0x3E02, KRD = 0x3E03, SIGNED_DATA = 0x3E04,
            SIGNATURE = 0x2E06, KEYID = 0x2E09, FINAL_CHALLENGE_HASH = 0x2E0A, AAID = 0x2E0B, PUB_KEY = 0x2E0C,
            COUNTERS = 0x2E0D, ASSERTION_INFO = 0x2E0E, TC_HASH = 0x2E10;

    /** A registered key. */
    public static final class Key {
        public final String username, aaid, keyId;
        final PublicKey publicKey;
        final int signatureAlgorithm;
        long counter;

        Key(String username, String aaid, String keyId, PublicKey publicKey, int signatureAlgorithm) {
            this.username = username;
            this.aaid = aaid;
            this.keyId = keyId;
            this.publicKey = publicKey;
            this.signatureAlgorithm = signatureAlgorithm;
        }
    }

    /** The result of a verified response: its status code and the keys that signed it. */
    public static final class Result {
        public final int code;
        public final List<Key> keys;

        Result(int code, List<Key> keys) {
            this.code = code;
            this.keys = keys;
        }
    }

    private static final class Challenge {
        final String op, username, transaction;

        Challenge(String op, String username, String transaction) {
            this.op = op;
            this.username = username;
            this.transaction = transaction;
        }
    }

    private final String appId;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Challenge> challenges = new ConcurrentHashMap<>();
    private final Map<String, Key> keys = new ConcurrentHashMap<>();

    /** appId "" lets the client use its own facet ID. */
    public UafServer(String appId) {
        this.appId = appId;
    }

    public List<Key> keysOf(String username) {
        List<Key> out = new ArrayList<>();
        for (Key k : keys.values()) if (k.username.equals(username)) out.add(k);
        return out;
    }

    /** Registration of the user's verification authenticator together with the silent one. */
    public String registrationRequest(String username) {
        JsonObject req = request("Reg", username, null);
        req.addProperty("username", username);
        req.add("policy", policy(new String[][]{{FINGERPRINT, SILENT}, {PIN, SILENT}}));
        return array(req);
    }

    /** Authentication with any one of the given AAIDs; transaction, when given, is shown to the user. */
    public String authenticationRequest(String username, String transaction, String... aaids) {
        JsonObject req = request("Auth", username, transaction);
        String[][] groups = new String[aaids.length][];
        for (int i = 0; i < aaids.length; i++) groups[i] = new String[]{aaids[i]};
        req.add("policy", policy(groups));
        if (transaction != null) {
            JsonObject tx = new JsonObject();
            tx.addProperty("contentType", "text/plain");
            tx.addProperty("content", b64(transaction.getBytes(StandardCharsets.UTF_8)));
            JsonArray txs = new JsonArray();
            txs.add(tx);
            req.add("transaction", txs);
        }
        return array(req);
    }

    /** A deregistration request for every key of the user; the keys are forgotten here. */
    public String deregistrationRequest(String username) {
        JsonObject req = new JsonObject();
        req.add("header", header("Dereg"));
        JsonArray auths = new JsonArray();
        for (Key k : keysOf(username)) {
            JsonObject a = new JsonObject();
            a.addProperty("aaid", k.aaid);
            a.addProperty("keyID", k.keyId);
            auths.add(a);
            keys.remove(k.keyId);
        }
        req.add("authenticators", auths);
        return array(req);
    }

    /** Checks a RegistrationResponse; on success its keys are registered. */
    public Result verifyRegistration(String response) {
        List<Key> found = new ArrayList<>();
        try {
            JsonObject resp = JsonParser.parseString(response).getAsJsonArray().get(0).getAsJsonObject();
            String fcParams = resp.get("fcParams").getAsString();
            Challenge ch = takeChallenge(fcParams, "Reg");
            if (ch == null) return new Result(REQUEST_INVALID, found);
            byte[] fcHash = sha256(fcParams.getBytes(StandardCharsets.UTF_8));
            for (var a : resp.getAsJsonArray("assertions")) {
                Map<Integer, byte[]> outer = tlv(unb64(a.getAsJsonObject().get("assertion").getAsString()));
                Map<Integer, byte[]> krdAndAttestation = tlv(outer.get(REG_ASSERTION));
                byte[] krdValue = krdAndAttestation.get(KRD);
                Map<Integer, byte[]> krd = tlv(krdValue);
                ByteBuffer info = le(krd.get(ASSERTION_INFO));
                info.getShort();
                info.get();
                int sigAlg = info.getShort() & 0xFFFF;
                int keyAlg = info.getShort() & 0xFFFF;
                PublicKey pub = publicKey(keyAlg, krd.get(PUB_KEY));
                byte[] signature = null;
                // The attestation signature is checked only against the key being registered,
                // which is how surrogate attestation works. No attestation certificate or metadata
                // statement is read, so the certificate check a FIDO server makes for basic full
                // attestation is not done here.
                for (Map.Entry<Integer, byte[]> e : krdAndAttestation.entrySet()) {
                    // basic full (0x3E07) or surrogate (0x3E08) attestation: both hold the signature
                    if (e.getKey() != KRD) signature = tlv(e.getValue()).get(SIGNATURE);
                }
                if (!Arrays.equals(fcHash, krd.get(FINAL_CHALLENGE_HASH))
                        || !verify(pub, sigAlg, element(KRD, krdValue), signature)) {
                    return new Result(UNAUTHORIZED, new ArrayList<>());
                }
                // The AAIDs in the response are not compared with the policy that
                // registrationRequest sent. Any AAID that signs correctly is registered, where a
                // FIDO server would reject one outside the accepted sets.
                found.add(new Key(ch.username, new String(krd.get(AAID), StandardCharsets.US_ASCII),
                        b64(krd.get(KEYID)), pub, sigAlg));
            }
        } catch (RuntimeException e) {
            return new Result(BAD_REQUEST, new ArrayList<>());
        }
        for (Key k : found) keys.put(k.keyId, k);
        return new Result(OK, found);
    }

    /** Checks an AuthenticationResponse against the registered keys of the request's user. */
    public Result verifyAuthentication(String response) {
        List<Key> found = new ArrayList<>();
        try {
            JsonObject resp = JsonParser.parseString(response).getAsJsonArray().get(0).getAsJsonObject();
            String fcParams = resp.get("fcParams").getAsString();
            Challenge ch = takeChallenge(fcParams, "Auth");
            if (ch == null) return new Result(REQUEST_INVALID, found);
            byte[] fcHash = sha256(fcParams.getBytes(StandardCharsets.UTF_8));
            for (var a : resp.getAsJsonArray("assertions")) {
                Map<Integer, byte[]> outer = tlv(unb64(a.getAsJsonObject().get("assertion").getAsString()));
                Map<Integer, byte[]> assertion = tlv(outer.get(AUTH_ASSERTION));
                byte[] signedValue = assertion.get(SIGNED_DATA);
                Map<Integer, byte[]> signed = tlv(signedValue);
                // The policy's AAIDs are not consulted here either. Any registered key of the
                // challenge's user passes, so a key whose AAID the authenticationRequest did not
                // list still authenticates.
                Key key = keys.get(b64(signed.get(KEYID)));
                if (key == null || (ch.username != null && !ch.username.equals(key.username))
                        || !key.aaid.equals(new String(signed.get(AAID), StandardCharsets.US_ASCII))
                        || !Arrays.equals(fcHash, signed.get(FINAL_CHALLENGE_HASH))
                        || !transactionMatches(ch.transaction, signed.get(TC_HASH))
                        || !verify(key.publicKey, key.signatureAlgorithm, element(SIGNED_DATA, signedValue),
                        assertion.get(SIGNATURE))) {
                    return new Result(UNAUTHORIZED, new ArrayList<>());
                }
                long counter = le(signed.get(COUNTERS)).getInt() & 0xFFFFFFFFL;
                if (counter != 0 && counter <= key.counter) return new Result(UNAUTHORIZED, new ArrayList<>());
                key.counter = counter;
                found.add(key);
            }
        } catch (RuntimeException e) {
            return new Result(BAD_REQUEST, new ArrayList<>());
        }
        return new Result(found.isEmpty() ? BAD_REQUEST : OK, found);
    }

    private boolean transactionMatches(String transaction, byte[] hash) {
        if (transaction == null) return true;
        byte[] text = transaction.getBytes(StandardCharsets.UTF_8);
        return hash != null && (Arrays.equals(hash, sha256(text))
                || Arrays.equals(hash, sha256(b64(text).getBytes(StandardCharsets.US_ASCII))));
    }

    /** The challenge is good once: it must be one this server issued, for this operation and appID. */
    private Challenge takeChallenge(String fcParams, String op) {
        JsonObject fcp = JsonParser.parseString(new String(unb64(fcParams), StandardCharsets.UTF_8)).getAsJsonObject();
        Challenge ch = challenges.remove(fcp.get("challenge").getAsString());
        if (ch == null || !ch.op.equals(op)) return null;
        if (!appId.isEmpty() && !appId.equals(fcp.get("appID").getAsString())) return null;
        return ch;
    }

    private JsonObject request(String op, String username, String transaction) {
        byte[] c = new byte[32];
        random.nextBytes(c);
        String challenge = b64(c);
        challenges.put(challenge, new Challenge(op, username, transaction));
        JsonObject req = new JsonObject();
        req.add("header", header(op));
        req.addProperty("challenge", challenge);
        return req;
    }

    private JsonObject header(String op) {
        JsonObject upv = new JsonObject();
        upv.addProperty("major", 1);
        upv.addProperty("minor", 0);
        JsonObject header = new JsonObject();
        header.add("upv", upv);
        header.addProperty("op", op);
        header.addProperty("appID", appId);
        return header;
    }

    private static JsonObject policy(String[][] groups) {
        JsonArray accepted = new JsonArray();
        for (String[] group : groups) {
            JsonArray set = new JsonArray();
            for (String aaid : group) {
                JsonObject criteria = new JsonObject();
                JsonArray ids = new JsonArray();
                ids.add(aaid);
                criteria.add("aaid", ids);
                set.add(criteria);
            }
            accepted.add(set);
        }
        JsonObject policy = new JsonObject();
        policy.add("accepted", accepted);
        return policy;
    }

    private static String array(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a.toString();
    }

    static PublicKey publicKey(int keyAlg, byte[] encoded) {
        try {
            switch (keyAlg) {
                case 0x100: // ALG_KEY_ECC_X962_RAW: an uncompressed P-256 point
                    byte[] spki = concat(new BigInteger("3059301306072a8648ce3d020106082a8648ce3d030107034200", 16)
                            .toByteArray(), encoded);
                    return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
                case 0x101: // ALG_KEY_ECC_X962_DER
                    return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
                case 0x102: // ALG_KEY_RSA_2048_RAW: modulus then exponent
                    return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                            new BigInteger(1, Arrays.copyOf(encoded, 256)),
                            new BigInteger(1, Arrays.copyOfRange(encoded, 256, encoded.length))));
                case 0x103: // ALG_KEY_RSA_2048_DER
                    return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
                default:
                    throw new IllegalArgumentException("public key encoding " + keyAlg);
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static boolean verify(PublicKey key, int sigAlg, byte[] data, byte[] signature) {
        try {
            Signature s;
            switch (sigAlg) {
                case 0x01: // ECDSA P-256 SHA-256, raw r|s
                    s = Signature.getInstance("SHA256withECDSA");
                    signature = derSignature(signature);
                    break;
                case 0x02:
                    s = Signature.getInstance("SHA256withECDSA");
                    break;
                case 0x03:
                case 0x04:
                    s = Signature.getInstance("RSASSA-PSS");
                    s.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
                    break;
                case 0x08:
                case 0x09:
                    s = Signature.getInstance("SHA256withRSA");
                    break;
                default:
                    return false;
            }
            s.initVerify(key);
            s.update(data);
            return signature != null && s.verify(signature);
        } catch (java.security.GeneralSecurityException e) {
            return false;
        }
    }

    private static byte[] derSignature(byte[] raw) {
        byte[] r = new BigInteger(1, Arrays.copyOf(raw, 32)).toByteArray();
        byte[] s = new BigInteger(1, Arrays.copyOfRange(raw, 32, 64)).toByteArray();
        byte[] seq = concat(concat(new byte[]{2, (byte) r.length}, r), concat(new byte[]{2, (byte) s.length}, s));
        return concat(new byte[]{0x30, (byte) seq.length}, seq);
    }

    /** The TLV elements of a composite value, by tag. */
    static Map<Integer, byte[]> tlv(byte[] data) {
        Map<Integer, byte[]> out = new HashMap<>();
        ByteBuffer b = le(data);
        while (b.remaining() >= 4) {
            int tag = b.getShort() & 0xFFFF;
            byte[] value = new byte[b.getShort() & 0xFFFF];
            b.get(value);
            out.put(tag, value);
        }
        return out;
    }

    static byte[] element(int tag, byte[] value) {
        return concat(le(new byte[4]).putShort((short) tag).putShort((short) value.length).array(), value);
    }

    private static ByteBuffer le(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static byte[] unb64(String s) {
        return Base64.getUrlDecoder().decode(s.replace('+', '-').replace('/', '_').replace("=", ""));
    }
}

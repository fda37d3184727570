/*
 * Sets up and uses a time-based one-time-password session. startSession and generateOtp both
 * reload the stored session for the instance first. When a certificate chain is supplied,
 * exchangeKeys either reuses the stored secret if the server key is unchanged or runs a fresh ECDH
 * agreement on a new key pair and stores the result. Without a chain, computeOtp derives an HMAC
 * key from the stored secret, the app hash digest and device integrity flags and returns a
 * zero-padded code. The session is kept as JSON under one key in the user's secure store.
 */
package com.qualevik.sdk.authenticator.otp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Base64;

import com.google.gson.Gson;

import com.qualevik.sdk.authenticator.loader.BundleUtils;
import com.qualevik.sdk.authenticator.source.Factory;
import com.qualevik.sdk.authenticator.source.RandomSource;
import com.qualevik.sdk.authenticator.storage.SecureStore;
import com.qualevik.sdk.authenticator.storage.StoreFactory;
import com.qualevik.sdk.crypto.otp.TimeBasedOtp;
import com.scottyab.rootbeer.RootBeer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

public class OtpGenerator {

    private Gson gson;
    /**
     * Last loaded or built session; exchangeKeys and computeOtp read it, so each public method
     * reloads it before anything else.
     */
    private OtpSessionData sessionData;

    public OtpGenerator() {

    }

    public Bundle startSession(Context context, String instanceId, Bundle extra) throws Exception {

        this.sessionData = loadSessionData(context, instanceId);
        // The algorithm comes from extra first, then from the stored session, then defaults to
        // "OOTPSha256".
        String alg = BundleUtils.getString(extra, "ootpAlgorithm", this.sessionData == null ? "OOTPSha256" : this.sessionData.algorithm);

        return exchangeKeys(context, instanceId, extra, alg, true);
    }

    public Bundle generateOtp(Context context, String instanceId, Bundle extra, String appHash) throws Exception {

        this.sessionData = loadSessionData(context, instanceId);
        if (BundleUtils.getString(extra, "ootpKeyChain", null) != null) {
            // Both branches read the stored session's algorithm, so a session must already exist
            // for this instance, usually from startSession.
            return exchangeKeys(context, instanceId, extra, BundleUtils.getString(extra, "ootpAlgorithm", this.sessionData.algorithm), false);
        } else {
            return computeOtp(context, instanceId, appHash, extra, sessionData.algorithm);
        }
    }

    private Bundle exchangeKeys(Context context, String instanceId, Bundle extra, String algorithm, boolean sendPublicKey) throws Exception {

        Bundle response = new Bundle();
        CertificateKeyExtractor keyExtractor = new CertificateKeyExtractor();
        PublicKey ecdhPublicKey = keyExtractor.getPublicKey(extra);

        if (ecdhPublicKey == null) {
            throw new RuntimeException("No ECDH key supplied");
        }

        byte[] currentPeerPublicKey = getPeerPublicKeyBytes();
        // An unchanged server key keeps the stored secret and keys and only refreshes algorithm,
        // time step and length from extra; then only startSession gets the public key back,
        // generateOtp an empty bundle.
        if (currentPeerPublicKey != null && Arrays.equals(currentPeerPublicKey, ecdhPublicKey.getEncoded())) {
            saveSessionData(context, instanceId, extra);
            if (sendPublicKey) {
                response.putString("otp.ecdhPubKey", sessionData.ecdhPubKey);
                response.putString("otp.ecdhPubKeyFormat", sessionData.ecdhPubKeyFormat);
            }
            return response;
        }

        // A new key pair on the algorithm's curve is made for each changed server key; with
        // "OOTPSha256" that is secp256r1.
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");
        keyPairGenerator.initialize(new ECGenParameterSpec(OtpAlgorithms.getCurveName(algorithm)));
        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(keyPair.getPrivate());
        agreement.doPhase(ecdhPublicKey, true);
        byte[] sharedSecret = agreement.generateSecret();

        // The new public key is saved as ecdhPubKey and the server's key as peerPublicKey; this
        // path returns the public key whatever sendPublicKey says.
        this.sessionData = buildSessionData(context, instanceId, sharedSecret, keyPair.getPublic(), ecdhPublicKey, extra);
        response.putString("otp.ecdhPubKey", this.sessionData.ecdhPubKey);
        response.putString("otp.ecdhPubKeyFormat", this.sessionData.ecdhPubKeyFormat);
        return response;
    }

    private Bundle computeOtp(Context context, String instanceId, String appHash, Bundle extras, String algorithm) throws Exception {

        RandomSource r = Factory.getInstance();
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        byte[] appHashBytes = appHash == null ? null : appHash.getBytes();
        byte[] sharedSecret = Base64.decode(this.sessionData.sharedSecret, Base64.DEFAULT);
        // The secret is changed in place; a null app hash leaves it as stored.
        xorWithDigest(sharedSecret, appHashBytes, algorithm);
        // A device with any integrity flag set gets a different key, and so a different code, from
        // the same stored secret.
        applyIntegrityFlags(context, sharedSecret);
        SecretKeySpec key = new SecretKeySpec(sharedSecret, OtpAlgorithms.getMacAlgorithm(algorithm));

        // The code uses the stored time step in seconds and the stored digit count, with the time
        // taken from the RandomSource.
        int otp = new TimeBasedOtp(this.sessionData.timeStep, TimeUnit.SECONDS, this.sessionData.length, OtpAlgorithms.getMacAlgorithm(algorithm)).generateTimeBasedCode(key, r.getTime());

        Bundle resultBundle = new Bundle();
        // Leading zeros the integer lost are restored; a code of 12345 with length 8 becomes
        // "00012345".
        resultBundle.putString("otpValue", padLeft(Integer.valueOf(otp).toString(), this.sessionData.length));

        if (appHash != null) {
            resultBundle.putString("transactionData", appHash);
        }

        return resultBundle;
    }

    private OtpSessionData loadSessionData(Context context, String instanceId) throws Exception {

        SecureStore store = StoreFactory.getUserStore(context, instanceId);
        // Null means no session was stored for this instance yet.
        if (!store.exists("daon.otp.data")) {
            return null;
        }

        String json = store.getValue("daon.otp.data");
        return getGson().fromJson(json, OtpSessionData.class);
    }

    /**
     * ecdhPublicKey is this side's new key and peerPublicKey the server's; algorithm, time step
     * and length default to "OOTPSha256", 30 and 8 when extra lacks them.
     */
    private OtpSessionData buildSessionData(Context context, String instanceId, byte[] secret, PublicKey ecdhPublicKey, PublicKey peerPublicKey, Bundle extra) throws Exception {

        OtpSessionData sessionData = new OtpSessionData();
        sessionData.ecdhPubKey = Base64.encodeToString(ecdhPublicKey.getEncoded(), Base64.NO_WRAP);
        sessionData.ecdhPubKeyFormat = "257";
        sessionData.sharedSecret = Base64.encodeToString(secret, Base64.NO_WRAP);
        sessionData.peerPublicKey = Base64.encodeToString(peerPublicKey.getEncoded(), Base64.NO_WRAP);
        sessionData.algorithm = BundleUtils.getString(extra, "ootpAlgorithm", "OOTPSha256");
        sessionData.timeStep = BundleUtils.getInt(extra, "ootpTimeStep", 30);
        sessionData.length = BundleUtils.getInt(extra, "ootpLength", 8);

        SecureStore store = StoreFactory.getUserStore(context, instanceId);

        String json = getGson().toJson(sessionData);
        store.putValue("daon.otp.data", json);

        return sessionData;
    }

    /**
     * Copies the key material from the current session into a new record so that only algorithm,
     * time step and length change.
     */
    private void saveSessionData(Context context, String instanceId, Bundle extra) throws Exception {

        OtpSessionData sessionData = new OtpSessionData();

        sessionData.sharedSecret = this.sessionData.sharedSecret;
        sessionData.peerPublicKey = this.sessionData.peerPublicKey;
        sessionData.ecdhPubKey = this.sessionData.ecdhPubKey;
        sessionData.ecdhPubKeyFormat = this.sessionData.ecdhPubKeyFormat;
        sessionData.algorithm = BundleUtils.getString(extra, "ootpAlgorithm", "OOTPSha256");
        sessionData.timeStep = BundleUtils.getInt(extra, "ootpTimeStep", 30);
        sessionData.length = BundleUtils.getInt(extra, "ootpLength", 8);

        SecureStore store = StoreFactory.getUserStore(context, instanceId);
        String json = getGson().toJson(sessionData);
        store.putValue("daon.otp.data", json);
    }

    private byte[] getPeerPublicKeyBytes() throws Exception {

        if (this.sessionData == null) {
            return null;
        }

        // Null means no stored session, which exchangeKeys treats as a changed server key.
        return Base64.decode(this.sessionData.peerPublicKey, Base64.DEFAULT);
    }

    private Gson getGson() {

        if (gson == null) {
            gson = new Gson();
        }

        return gson;
    }

    // XORs the digest of the app hash into the leading bytes of the value, in place.
    private byte[] xorWithDigest(byte[] value, byte[] appHash, String algorithm) throws Exception {

        if (appHash == null) {
            return null;
        }

        byte[] digest = MessageDigest.getInstance(OtpAlgorithms.getDigestAlgorithm(algorithm)).digest(appHash);
        for (int i = 0; i < value.length && i < digest.length; i++) {
            value[i] = (byte) (value[i] ^ digest[i]);
        }

        return digest;
    }

    /**
     * Strings already at least length long are returned unchanged; "7" with length 3 becomes
     * "007".
     */
    private String padLeft(String s, int length) {

        if (s == null) {
            return null;
        }

        if (s.length() >= length) {
            return s;
        }

        StringBuilder b = new StringBuilder(length);
        for (int i = 0; i < length - s.length(); i++) {
            b.append("0");
        }
        b.append(s);

        return b.toString();
    }

    // Mixes the rooted, debuggable and emulator flags into the last byte of the secret.
    private void applyIntegrityFlags(Context context, byte[] sharedSecret) {

        // Bit 4 marks rooted (RootBeer library), bit 2 debuggable and bit 1 emulator; a rooted,
        // debuggable device XORs 6 into the last byte.
        byte flags = 0;
        RootBeer rootBeer = new RootBeer(context);
        if (rootBeer.isRooted()) {
            flags = (byte) (flags | 1 << 2);
        }
        if (isDebuggable(context)) {
            flags = (byte) (flags | 1 << 1);
        }
        if (isEmulator()) {
            flags = (byte) (flags | 1);
        }

        sharedSecret[sharedSecret.length - 1] = (byte) (sharedSecret[sharedSecret.length - 1] ^ flags);
    }

    private static boolean isEmulator() {

        try {
            // SystemProperties is reached by reflection, and any failure there reports the device
            // as not an emulator.
            String build = getSystemProperty("ro.hardware");
            boolean emulator1 = build.contains("goldfish");
            boolean emulator2 = getSystemProperty("ro.kernel.qemu").equals("1");
            boolean emulator3 = getSystemProperty("ro.product.model").equals("sdk");
            // Any one of the three property checks is enough to flag an emulator.
            return emulator2 || emulator1 || emulator3;
        } catch (Exception e) {
            return false;
        }
    }

    private static String getSystemProperty(String name) throws Exception {

        Class systemPropertyClazz = Class.forName("android.os.SystemProperties");
        // The static get is invoked by reflection; the receiver argument is ignored for static
        // methods.
        return (String) systemPropertyClazz.getMethod("get", new Class[]{String.class}).invoke(systemPropertyClazz, new Object[]{name});
    }

    private static boolean isDebuggable(Context context) {

        int flags = context.getApplicationInfo().flags;

        // FLAG_DEBUGGABLE is set when the app is built as debuggable.
        return (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}

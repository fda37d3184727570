/*
 * Plain fields that Gson writes to and reads from JSON as the stored session.
 */
package com.qualevik.sdk.authenticator.otp;

public class OtpSessionData {
    String ecdhPubKey;
    String ecdhPubKeyFormat;
    String sharedSecret;
    String peerPublicKey;
    String algorithm;
    int timeStep;
    int length;
}

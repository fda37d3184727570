/*
 * Maps an algorithm name to the curve, MAC and digest names the JCA APIs take. The only name
 * accepted is "OOTPSha256", giving secp256r1, HmacSHA256 and SHA-256; any other name throws
 * NoSuchAlgorithmException, and a null name makes the string switch throw NullPointerException.
 */
package com.qualevik.sdk.authenticator.otp;

import java.security.NoSuchAlgorithmException;

public class OtpAlgorithms {

    public static String getCurveName(String algorithm) throws NoSuchAlgorithmException {
        switch (algorithm) {
            case "OOTPSha256":
                return "secp256r1";
            default:
                throw new NoSuchAlgorithmException("No such algorithm: " + algorithm);
        }
    }

    public static String getMacAlgorithm(String algorithm) throws NoSuchAlgorithmException {
        switch (algorithm) {
            case "OOTPSha256":
                return "HmacSHA256";
            default:
                throw new NoSuchAlgorithmException("No such algorithm: " + algorithm);
        }
    }

    public static String getDigestAlgorithm(String algorithm) throws NoSuchAlgorithmException {
        switch (algorithm) {
            case "OOTPSha256":
                return "SHA-256";
            default:
                throw new NoSuchAlgorithmException("No such algorithm: " + algorithm);
        }
    }
}

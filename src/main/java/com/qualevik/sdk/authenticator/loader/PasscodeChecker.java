package com.qualevik.sdk.authenticator.loader;

/**
 * Checks a passcode (or pattern) against the comma-separated list of weak codes set through the
 * "weakcodes" extension.
 */
public class PasscodeChecker {

    public static boolean isWeak(String weakCodes, String passcode) {
        if (weakCodes == null || passcode == null) {
            return false;
        }
        for (String code : weakCodes.split(",")) {
            if (code.trim().equals(passcode)) {
                return true;
            }
        }
        return false;
    }
}

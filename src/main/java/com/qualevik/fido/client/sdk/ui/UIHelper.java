/*
 * Looks up authenticators in AuthenticatorStore by AAID and classifies them. The two lookup
 * methods throw a RuntimeException when the store returns null. Otherwise they wrap the stored
 * entry in a new model object. getFactor tests the user verification bitmask one bit at a time
 * through hasUserVerification, which carries the factor chosen so far and throws as soon as a
 * second known bit matches, so exactly one known bit must be set. isAdosCompatible looks only at
 * the AAID's characters.
 */
package com.qualevik.fido.client.sdk.ui;

import ados.store.AuthenticatorStore;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorReg;
import com.qualevik.sdk.authenticator.AuthenticatorInstance;

public class UIHelper {

    /**
     * factor is the result getFactor has found so far, so a set bit while it already holds
     * something other than UNSUPPORTED means two methods. For example, with a mask of 18, bit 16
     * sets FACE, then bit 2 matches while FACE is held and this throws.
     */
    private static boolean hasUserVerification(Authenticator authenticator, long userVerificationBit, AuthenticatorInstance.VerificationFactor factor) {
        boolean result = (authenticator.getUserVerification() & userVerificationBit) == userVerificationBit;
        if (result && factor != AuthenticatorInstance.VerificationFactor.UNSUPPORTED) {
            // Multiple user verification capabilities
            throw new RuntimeException("Trying to get factor name for authenticator with AAID: " + authenticator.getAaid() + ". Authenticator supports more than one user verification method.");
        }
        return result;
    }

    public static Authenticator getAuthenticator(String aaid) {
        Authenticator authenticator = AuthenticatorStore.getInstance().getAuthenticator(aaid);
        if (authenticator == null) {
            throw new RuntimeException("Authenticator with AAID: " + aaid + " was not found on the device.");
        }
        // Returns a new Authenticator built from the stored entry rather than the entry itself.
        return new Authenticator(authenticator);
    }

    public static AuthenticatorReg getAuthenticatorReg(String aaid, boolean reg) {
        Authenticator authenticator = AuthenticatorStore.getInstance().getAuthenticator(aaid);
        if (authenticator == null) {
            throw new RuntimeException("Authenticator with AAID: " + aaid + " was not found on the device.");
        }
        AuthenticatorReg authenticatorReg = new AuthenticatorReg(authenticator);
        // The registered state comes only from the caller's flag; the store is not consulted for
        // it.
        authenticatorReg.setRegistered(reg);
        return authenticatorReg;
    }

    public static AuthenticatorInstance.VerificationFactor getFactor(Authenticator authenticator) {
        // Bits are tested in this fixed order, and bits outside the eight checked below are
        // ignored: a mask of 3 gives FINGERPRINT, since bit 1 is never tested.
        AuthenticatorInstance.VerificationFactor factor = AuthenticatorInstance.VerificationFactor.UNSUPPORTED;

        if (hasUserVerification(authenticator, 16L, factor)) {
            factor = AuthenticatorInstance.VerificationFactor.FACE;
        }
        if (hasUserVerification(authenticator, 4L, factor)) {
            factor = AuthenticatorInstance.VerificationFactor.PASSCODE;
        }
        if (hasUserVerification(authenticator, 2L, factor)) {
            factor = AuthenticatorInstance.VerificationFactor.FINGERPRINT;
        }
        if (hasUserVerification(authenticator, 128L, factor)) {
            factor = AuthenticatorInstance.VerificationFactor.PATTERN;
        }
        if (hasUserVerification(authenticator, 8L, factor)) {
            factor = AuthenticatorInstance.VerificationFactor.VOICE;
        }
        if (hasUserVerification(authenticator, 64L, factor)) {
            factor = AuthenticatorInstance.VerificationFactor.EYE;
        }
        if (hasUserVerification(authenticator, 256L, factor)) {
            factor = AuthenticatorInstance.VerificationFactor.HAND;
        }
        // OTP only when the first extension ID is exactly "com.qualevik.sdk.ootp". A null or empty
        // list, or that ID in a later position, gives SILENT.
        if (hasUserVerification(authenticator, 512L, factor)) {
            // Distinguish between OTP and silent authenticators
            if (authenticator.getSupportedExtensionIDs() != null
                    && authenticator.getSupportedExtensionIDs().length >= 1
                    && authenticator.getSupportedExtensionIDs()[0].equals("com.qualevik.sdk.ootp")) {

                factor = AuthenticatorInstance.VerificationFactor.OTP;
            } else {
                factor = AuthenticatorInstance.VerificationFactor.SILENT;
            }
        }

        // Still UNSUPPORTED when none of the eight checked bits is set, for example with a mask of
        // 0 or 1.
        if (factor != AuthenticatorInstance.VerificationFactor.UNSUPPORTED) {
            return factor;
        }
        // No supported user verifications
        throw new RuntimeException("Trying to get factor name for authenticator with AAID: " + authenticator.getAaid() + ". Unsupported user verification method.");
    }

    public static boolean isAdosCompatible(Authenticator authenticator) {
        String aaid = authenticator.getAaid();
        // Needs the prefix and '8' at index 5, while index 4 may be any character. An AAID that
        // starts with the prefix but is shorter than six characters makes charAt throw.
        return aaid.startsWith("D409") && aaid.charAt(5) == '8';
    }
}

/*
 * Builds Authenticator descriptions for the embedded SDK authenticators and registers them.
 * addToRegistry asks AuthenticatorUtils for the available verification factors and registers one
 * EmbeddedAuthenticatorManager. For each factor, it builds a descriptor from the factor and the
 * matching AuthenticatorInstance, using the private converters for user verification, algorithm,
 * key and matcher protection, icon and display data. Each licensed descriptor is added both to the
 * manager and to the AuthenticatorStore. Any factor, algorithm or protection value the converters
 * do not map throws a RuntimeException, which aborts the rest of the registration loop.
 */
package ados.auth;

import android.graphics.Bitmap;
import android.util.Base64;

import com.qualevik.fido.client.sdk.core.internal.SdkContext;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.DisplayPNGCharacteristicsDescriptor;
import com.qualevik.fido.client.sdk.model.Version;
import com.qualevik.sdk.authenticator.AuthenticatorInstance;
import com.qualevik.sdk.authenticator.AuthenticatorUtils;

import ados.logging.Logger;
import ados.settings.SettingsStore;
import ados.store.AuthenticatorStore;
import ados.tlv.AttestationTag;

import java.io.ByteArrayOutputStream;
import java.text.MessageFormat;
import java.util.List;

public class EmbeddedAuthenticatorFactory {

    /**
     * Parses each hex literal into a long. For example, FINGERPRINT gives 0x02 = 2, HAND gives
     * 0x100 = 256, and SILENT and OTP both give 0x200 = 512. All mapped values are distinct powers
     * of two.
     */
    private long toUserVerification(AuthenticatorInstance.VerificationFactor verificationFactor) {
        switch (verificationFactor) {
            case FINGERPRINT:
                return (long)Integer.parseInt("02", 16);
            case FACE:
                return (long)Integer.parseInt("10", 16);
            case VOICE:
                return (long)Integer.parseInt("08", 16);
            case PASSCODE:
                return (long)Integer.parseInt("04", 16);
            case PATTERN:
                return (long)Integer.parseInt("80", 16);
            case HAND:
                return (long)Integer.parseInt("100", 16);
            case EYE:
                return (long)Integer.parseInt("40", 16);
            case SILENT:
            case OTP: // treat OTP the same as silent
                return (long)Integer.parseInt("200", 16);
            default:
                throw new RuntimeException("Unexpected internal authenticator factor: " + verificationFactor);
        }
    }


    /**
     * The value from getInstanceId is compared to two algorithm names. SHA256withRSA gives 8 and
     * SHA256withECDSA gives 2. Any other string throws, and a null one throws a
     * NullPointerException from the string switch.
     */
    private short toAuthenticationAlgorithm(AuthenticatorInstance instance) {
        String algorithm = instance.getInstanceId();
        switch (algorithm) {
            case "SHA256withRSA":
                return (short)Integer.parseInt("08", 16);
            case "SHA256withECDSA":
                return (short)Integer.parseInt("02", 16);
            default:
                throw new RuntimeException("Unexpected internal authenticator signature algorithm: " + instance.getInstanceId());
        }
    }


    /**
     * The AAID is built first so that the license check can use it. An unlicensed authenticator is
     * only logged, and the manager stays registered even if none of its authenticators are added.
     */
    private void registerEmbeddedAuthenticator(AuthenticatorInstance.VerificationFactor verificationFactor, AuthenticatorInstance instance, AuthenticatorSource manager) {
        Authenticator authenticator = createAuthenticator(instance, verificationFactor);

        if(SdkContext.getInstance().getLicenseManager().isLicensed(authenticator.getAaid())) {
            Logger.debug("Add embedded authenticator with AAID " + authenticator.getAaid() + " to the registry");
            SdkAuthenticatorHolder holder = new SdkAuthenticatorHolder(authenticator, instance);
            AuthenticatorEntry entry = new AuthenticatorEntry<SdkAuthenticatorHolder>(manager, holder);
            manager.addEntry(entry);
            AuthenticatorStore.getInstance().add(entry);

        } else {
            Logger.warn("Embedded authenticator with AAID " + authenticator.getAaid() + " is NOT licensed.");
        }
    }


    /**
     * Turns the instance's bitmap into a PNG data URI. The quality value is ignored for lossless
     * PNG, and NO_WRAP keeps the Base64 text on one line.
     */
    private String encodeIcon(AuthenticatorInstance instance) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        instance.getIcon().compress(Bitmap.CompressFormat.PNG, 100, byteStream);
        byte[] image = byteStream.toByteArray();
        String base64 = Base64.encodeToString(image, Base64.NO_WRAP);
        return MessageFormat.format("data:image/png;base64,{0}", base64);
    }


    /**
     * Always returns a single descriptor with the same fixed width, height and PNG header values,
     * whatever the instance is.
     */
    private DisplayPNGCharacteristicsDescriptor[] createPngDescriptors() {
        DisplayPNGCharacteristicsDescriptor[] descriptors = new DisplayPNGCharacteristicsDescriptor[1];
        descriptors[0] = new DisplayPNGCharacteristicsDescriptor();
        descriptors[0].width = 320L;
        descriptors[0].height = 240L;
        descriptors[0].bitDepth = (short) 16;
        descriptors[0].colorType = (short) 2;
        descriptors[0].compression = (short) 0;
        descriptors[0].filter = (short) 0;
        descriptors[0].interlace = (short) 0;
        return descriptors;
    }


    /**
     * Maps the key storage to a short. For example, TEE gives 0x06 = 6, and any unmapped value
     * throws.
     */
    private short toKeyProtection(AuthenticatorInstance instance) {
        switch (instance.getKeyStorage()) {
            case SOFTWARE:
                return (short) Integer.parseInt("01", 16);

            case HARDWARE:
                return (short) Integer.parseInt("02", 16);

            case TEE:
                return (short) Integer.parseInt("06", 16);

            default:
                throw new RuntimeException("Unexpected internal authenticator key protection: " + instance.getKeyStorage());
        }
    }


    /**
     * Maps the security level to a short. The mapping differs from key protection: HARDWARE gives
     * 4 and TEE gives 2 here.
     */
    private short toMatcherProtection(AuthenticatorInstance instance) {
        switch (instance.getSecurityLevel()) {
            case SOFTWARE:
                return (short) Integer.parseInt("01", 16);

            case HARDWARE:
                return (short) Integer.parseInt("04", 16);

            case TEE:
                return (short) Integer.parseInt("02", 16);

            default:
                throw new RuntimeException("Unexpected internal authenticator matcher protection: " + instance.getSecurityLevel());
        }
    }


    /**
     * Each converter below may throw for an unmapped value, so a partly filled authenticator is
     * never returned.
     */
    protected Authenticator createAuthenticator(AuthenticatorInstance instance, AuthenticatorInstance.VerificationFactor verificationFactor) {
        final Authenticator authenticator = new Authenticator();
        authenticator.setTitle(instance.getName());
        authenticator.setAaid(buildAaid(instance, verificationFactor));
        authenticator.setDescription(instance.getVendor());
        // Every embedded authenticator advertises both UAF 1.0 and 1.1.
        authenticator.setSupportedUAFVersions(new Version[2]);
        authenticator.getSupportedUAFVersions()[0] = new Version(1, 0);
        authenticator.getSupportedUAFVersions()[1] = new Version(1, 1);
        authenticator.setAssertionScheme("UAFV1TLV");
        authenticator.setAuthenticationAlgorithm(toAuthenticationAlgorithm(instance));
        authenticator.setAttestationTypes(new short[1]);
        authenticator.getAttestationTypes()[0] = (short) AttestationTag.TAG_ATTESTATION_BASIC_SURROGATE.value;
        authenticator.setUserVerification(toUserVerification(verificationFactor));
        authenticator.setKeyProtection(toKeyProtection(instance));
        authenticator.setMatcherProtection(toMatcherProtection(instance));
        authenticator.setAttachmentHint(1L);
        authenticator.setIsSecondFactorOnly(false);

        // OTP never gets transaction display. SILENT gets it only when the setting allows it. For
        // example, SILENT with the setting at its default "false" gets tcDisplay 0, an empty
        // content type and no PNG descriptors, while FINGERPRINT gets 1, "image/png" and the
        // single descriptor.
        if ((!isTransactionOnDeviceAllowed() && (verificationFactor == AuthenticatorInstance.VerificationFactor.SILENT))
                || (verificationFactor == AuthenticatorInstance.VerificationFactor.OTP)) {
            authenticator.setTcDisplay((short) 0);
            authenticator.setTcDisplayContentType("");
            authenticator.setTcDisplayPNGCharacteristics(new DisplayPNGCharacteristicsDescriptor[0]);
        } else {
            authenticator.setTcDisplay((short) 1);
            authenticator.setTcDisplayContentType("image/png");
            authenticator.setTcDisplayPNGCharacteristics(createPngDescriptors());
        }

        authenticator.setIcon(encodeIcon(instance));
        authenticator.setSupportedExtensionIDs(getSupportedExtensionIds(verificationFactor));
        return authenticator;
    }


    /**
     * Boolean.parseBoolean is true only for "true" in any letter case. A missing setting falls
     * back to "false".
     */
    protected boolean isTransactionOnDeviceAllowed() {
        String result = SettingsStore.getInstance().getValue("com.qualevik.sdk.allowTransactionOnDeviceAuth", "false");
        return Boolean.parseBoolean(result);
    }


    /**
     * Combines a fixed prefix, a two-digit factor code and the instance's version code in hex. For
     * example, FINGERPRINT with version code 3 gives "D409#0103".
     */
    protected String buildAaid(AuthenticatorInstance instance, AuthenticatorInstance.VerificationFactor verificationFactor) {
        String code2;

        switch (verificationFactor) {
            case FINGERPRINT:
                code2 = String.format("%02X", 1);
                break;
            case FACE:
                code2 = String.format("%02X", 2);
                break;
            case PASSCODE:
                code2 = String.format("%02X", 3);
                break;
            case VOICE:
                code2 = String.format("%02X", 4);
                break;
            case PATTERN:
                code2 = String.format("%02X", 5);
                break;
            case SILENT:
                code2 = String.format("%02X", 6);
                break;
            case EYE:
                code2 = String.format("%02X", 7);
                break;
            case OTP:
                code2 = String.format("%02X", 8);
                break;
            case HAND:
                code2 = String.format("%02X", 9);
                break;
            default:
                throw new RuntimeException("Unexpected internal authenticator factor: " + verificationFactor);
        }

        // %02X pads to at least two upper-case hex digits but does not truncate. A version code of
        // 300 gives "12C", which makes the AAID longer.
        String code3 = String.format("%02X", instance.getVersionCode());
        return MessageFormat.format("{0}#{1}{2}", "D409", code2, code3);
    }


    /**
     * Only OTP declares an extension id. Every other factor gets an empty array rather than null.
     */
    protected String[] getSupportedExtensionIds(AuthenticatorInstance.VerificationFactor verificationFactor) {
        String[] extensionIds;

        if (verificationFactor == AuthenticatorInstance.VerificationFactor.OTP) {
            extensionIds = new String[] { "com.qualevik.sdk.ootp" };
        } else {
            extensionIds = new String[0];
        }

        return extensionIds;
    }


    /**
     * Call once per process. A second call builds a new manager that replaces the first in the
     * registry under the same client id, and adds the same AAIDs to the store again.
     */
    public void addToRegistry() {
        Logger.debug("Add Embedded Authenticators to Registry");
        List<AuthenticatorInstance.VerificationFactor> factors = AuthenticatorUtils.getAvailableFactors();

        // With no available factors, no manager is registered at all.
        if (factors.size() > 0) {
            EmbeddedAuthenticatorManager manager = new EmbeddedAuthenticatorManager();
            AuthenticatorRegistry.getInstance().register(manager);

            for (AuthenticatorInstance.VerificationFactor factor : factors) {
                Logger.debug("Wrap embedded SDK authenticator with factor: " + factor);
                AuthenticatorInstance instance = AuthenticatorUtils.getAuthenticator(factor);
                registerEmbeddedAuthenticator(factor, instance, manager);
            }
        }
    }
}

/*
 * Holds an authenticator's description in private fields behind getters and setters. It can be
 * built empty, copied from another instance, or filled from an ASM's authenticator info.
 * AuthenticatorReg uses the copy constructor to wrap an existing description, and AssertionBuilder
 * reads the AAID and algorithm from it. The second-factor flag, display content type, PNG
 * characteristics and icon have setters but no getters in this class.
 */
package com.qualevik.fido.client.sdk.model;

/**
 * UAF client API description of an authenticator (FIDO UAF Authenticator dictionary).
 */
public class Authenticator {
    private String title;
    private String aaid;
    private String description;
    private Version[] supportedUAFVersions;
    private String assertionScheme;
    /**
     * AssertionBuilder uses this algorithm code to choose the challenge hash and the public key
     * format. It stays 0 when the instance comes from ASM info.
     */
    private short authenticationAlgorithm;
    private short[] attestationTypes;
    private long userVerification;
    private short keyProtection;
    private short matcherProtection;
    private long attachmentHint;
    private boolean isSecondFactorOnly;
    private short tcDisplay;
    private String tcDisplayContentType;
    private DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
    private String icon;
    private String[] supportedExtensionIDs;

    /**
     * Leaves every field at its Java default (null, 0 or false) for the setters to fill.
     */
    public Authenticator() {
    }

    /**
     * Copies each field by assignment. Arrays such as versions, attestation types, PNG descriptors
     * and extension IDs are shared with the source rather than cloned, so changing an element
     * through one instance changes it in the other.
     */
    public Authenticator(Authenticator source) {
        title = source.title;
        aaid = source.aaid;
        description = source.description;
        supportedUAFVersions = source.supportedUAFVersions;
        assertionScheme = source.assertionScheme;
        authenticationAlgorithm = source.authenticationAlgorithm;
        attestationTypes = source.attestationTypes;
        userVerification = source.userVerification;
        keyProtection = source.keyProtection;
        matcherProtection = source.matcherProtection;
        attachmentHint = source.attachmentHint;
        isSecondFactorOnly = source.isSecondFactorOnly;
        tcDisplay = source.tcDisplay;
        tcDisplayContentType = source.tcDisplayContentType;
        tcDisplayPNGCharacteristics = source.tcDisplayPNGCharacteristics;
        icon = source.icon;
        supportedExtensionIDs = source.supportedExtensionIDs;
    }

    /**
     * Takes only the title, AAID, description, assertion scheme, attestation types and user
     * verification from the ASM info. Its authenticatorIndex and asmVersions are not kept, and
     * every other field stays at its default. Supported versions, algorithm, protections,
     * attachment hint and display data therefore read as null or 0 until set.
     */
    public Authenticator(AsmAuthenticatorInfo info) {
        title = info.title;
        aaid = info.aaid;
        description = info.description;
        assertionScheme = info.assertionScheme;
        attestationTypes = info.attestationTypes;
        userVerification = info.userVerification;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getAaid() { return aaid; }
    public void setAaid(String aaid) { this.aaid = aaid; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Version[] getSupportedUAFVersions() { return supportedUAFVersions; }
    public void setSupportedUAFVersions(Version[] versions) { this.supportedUAFVersions = versions; }
    public String getAssertionScheme() { return assertionScheme; }
    public void setAssertionScheme(String assertionScheme) { this.assertionScheme = assertionScheme; }
    public short getAuthenticationAlgorithm() { return authenticationAlgorithm; }
    public void setAuthenticationAlgorithm(short algorithm) { this.authenticationAlgorithm = algorithm; }
    public short[] getAttestationTypes() { return attestationTypes; }
    public void setAttestationTypes(short[] attestationTypes) { this.attestationTypes = attestationTypes; }
    public long getUserVerification() { return userVerification; }
    public void setUserVerification(long userVerification) { this.userVerification = userVerification; }
    public short getKeyProtection() { return keyProtection; }
    public void setKeyProtection(short keyProtection) { this.keyProtection = keyProtection; }
    public short getMatcherProtection() { return matcherProtection; }
    public void setMatcherProtection(short matcherProtection) { this.matcherProtection = matcherProtection; }
    public long getAttachmentHint() { return attachmentHint; }
    public void setAttachmentHint(long attachmentHint) { this.attachmentHint = attachmentHint; }
    /**
     * The setter name keeps the field's "is" prefix. There is no matching getter, so the flag is
     * only written here.
     */
    public void setIsSecondFactorOnly(boolean secondFactorOnly) { this.isSecondFactorOnly = secondFactorOnly; }
    public short getTcDisplay() { return tcDisplay; }
    public void setTcDisplay(short tcDisplay) { this.tcDisplay = tcDisplay; }
    public void setTcDisplayContentType(String contentType) { this.tcDisplayContentType = contentType; }
    public void setTcDisplayPNGCharacteristics(DisplayPNGCharacteristicsDescriptor[] descriptors) { this.tcDisplayPNGCharacteristics = descriptors; }
    public void setIcon(String icon) { this.icon = icon; }
    public String[] getSupportedExtensionIDs() { return supportedExtensionIDs; }
    public void setSupportedExtensionIDs(String[] ids) { this.supportedExtensionIDs = ids; }
}

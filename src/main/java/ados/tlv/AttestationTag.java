package ados.tlv;

/**
 * UAF attestation types (TLV tags of the attestation block, FIDO UAF Registry).
 */
public enum AttestationTag {
    TAG_ATTESTATION_BASIC_FULL(0x3E07),
    TAG_ATTESTATION_BASIC_SURROGATE(0x3E08),
    TAG_ATTESTATION_ECDAA(0x3E09);

    public final int value;

    AttestationTag(int value) {
        this.value = value;
    }
}

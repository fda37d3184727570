package ados.tlv;

import java.io.ByteArrayOutputStream;

/**
 * Writes UAF TLV structures (FIDO UAF Authenticator Commands): a 2-byte tag and a 2-byte length,
 * both little-endian, then the value.
 */
public class TlvWriter {

    public static final int TAG_UAFV1_REG_ASSERTION = 0x3E01;
    public static final int TAG_UAFV1_AUTH_ASSERTION = 0x3E02;
    public static final int TAG_UAFV1_KRD = 0x3E03;
    public static final int TAG_UAFV1_SIGNED_DATA = 0x3E04;
    public static final int TAG_SIGNATURE = 0x2E06;
    public static final int TAG_KEYID = 0x2E09;
    public static final int TAG_FINAL_CHALLENGE_HASH = 0x2E0A;
    public static final int TAG_AAID = 0x2E0B;
    public static final int TAG_PUB_KEY = 0x2E0C;
    public static final int TAG_COUNTERS = 0x2E0D;
    public static final int TAG_ASSERTION_INFO = 0x2E0E;
    public static final int TAG_AUTHENTICATOR_NONCE = 0x2E0F;
    public static final int TAG_TRANSACTION_CONTENT_HASH = 0x2E10;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public TlvWriter put(int tag, byte[] value) {
        putShort(tag);
        putShort(value.length);
        out.write(value, 0, value.length);
        return this;
    }

    public TlvWriter putShort(int value) {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
        return this;
    }

    public TlvWriter putInt(int value) {
        putShort(value & 0xFFFF);
        putShort((value >> 16) & 0xFFFF);
        return this;
    }

    public TlvWriter putByte(int value) {
        out.write(value & 0xFF);
        return this;
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}

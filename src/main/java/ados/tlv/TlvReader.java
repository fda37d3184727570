package ados.tlv;

import java.util.Arrays;

/**
 * Finds a tag's value in UAF TLV data (little-endian tag and length), searching the composite
 * tags (bit 0x1000) it passes.
 */
public class TlvReader {

    public static byte[] find(byte[] data, int tag) {
        int i = 0;
        while (i + 4 <= data.length) {
            int current = (data[i] & 0xFF) | (data[i + 1] & 0xFF) << 8;
            int length = (data[i + 2] & 0xFF) | (data[i + 3] & 0xFF) << 8;
            byte[] value = Arrays.copyOfRange(data, i + 4, i + 4 + length);
            if (current == tag) {
                return value;
            }
            byte[] inner = ((current & 0x1000) != 0) ? find(value, tag) : null;
            if (inner != null) {
                return inner;
            }
            i += 4 + length;
        }
        return null;
    }
}

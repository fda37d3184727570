/*
 * Computes a numeric one-time code from an HMAC over an 8-byte big-endian counter. Four bytes
 * chosen from the MAC are reduced to 6, 7 or 8 decimal digits.
 */
package com.qualevik.sdk.crypto.otp;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;

public class HmacOtp {
    private final int modulus;
    private final String algorithm;

    /**
     * Only 6, 7 or 8 digits are accepted, and the modulus is ten to that power; for example, 7
     * digits gives 10000000.
     */
    protected HmacOtp(int digits, String algorithm) throws NoSuchAlgorithmException {
        switch(digits) {
            case 6:
                this.modulus = 1000000;
                break;
            case 7:
                this.modulus = 10000000;
                break;
            case 8:
                this.modulus = 100000000;
                break;
            default:
                throw new IllegalArgumentException("Password length must be between 6 and 8 digits.");
        }
        // Fails early if the MAC algorithm is not available
        Mac.getInstance(algorithm);
        this.algorithm = algorithm;
    }

    public int generateCode(Key key, long counter) throws InvalidKeyException {
        Mac mac = null;
        try{
            // A new Mac for each call keeps calls independent of one another's state.
            mac = Mac.getInstance(this.algorithm);
            mac.init(key);
        }
        catch(NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }

        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(0, counter);
        byte[] hash = mac.doFinal(buffer.array());
        // Uses the low four bits of the last MAC byte, 0 to 15. For example, a last byte of 0x5A
        // gives offset 10, so bytes 10 to 13 are read.
        int offset = hash[hash.length - 1] & 0xF;

        // Copy the four bytes starting at offset into the buffer
        for(int i = 0; i < 4; i++) {
            buffer.put(i, hash[i + offset]);
        }
        int result = buffer.getInt(0);
        // Clearing the sign bit keeps the value non-negative, so the result lies between 0 and
        // modulus minus 1, and leading zeros are lost in the int.
        result = result & 0x7FFFFFFF;
        result = result % modulus;

        return result;
    }
}

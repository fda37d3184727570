/*
 * Turns a timestamp into an HMAC code, using the count of whole time steps since the epoch as the
 * counter.
 */
package com.qualevik.sdk.crypto.otp;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimeBasedOtp extends HmacOtp {
    private final long timeStepMillis;

    public TimeBasedOtp(long timeStep, TimeUnit timeUnit, int digits, String algorithm) throws NoSuchAlgorithmException {
        super(digits, algorithm);
        this.timeStepMillis = timeUnit.toMillis(timeStep);
    }

    public int generateTimeBasedCode(Key key, Date timestamp) throws InvalidKeyException {
        // For example, a 30-second step and 95000 ms give counter 3. A step of zero milliseconds
        // throws ArithmeticException.
        return generateCode(key, timestamp.getTime() / timeStepMillis);
    }
}

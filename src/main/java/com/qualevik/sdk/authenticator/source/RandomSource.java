package com.qualevik.sdk.authenticator.source;

import java.util.Date;

/**
 * The time source the offline OTP is computed from.
 */
public class RandomSource {

    public Date getTime() {
        return new Date();
    }
}

package com.qualevik.sdk.authenticator.pattern;

import android.os.Bundle;

import com.qualevik.sdk.authenticator.loader.BundleUtils;
import com.qualevik.sdk.authenticator.loader.PasscodeChecker;

/**
 * Enrolment rules for a pattern, from the same extensions the pattern policy reads: "length.min",
 * "length.max" (cells) and "weakcodes" (patterns written as their cell numbers 1-9, comma-separated).
 */
public class PatternParameters {

    private int minSize = 4;
    private int maxSize = 9;
    private String weakCodes;

    public PatternParameters() {
    }

    public PatternParameters(Bundle extensions) {
        minSize = BundleUtils.getInt(extensions, "length.min", minSize);
        maxSize = BundleUtils.getInt(extensions, "length.max", maxSize);
        weakCodes = BundleUtils.getString(extensions, "weakcodes", null);
    }

    public int getMinSize() {
        return minSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    boolean isWeak(String pattern) {
        return PasscodeChecker.isWeak(weakCodes, pattern);
    }
}

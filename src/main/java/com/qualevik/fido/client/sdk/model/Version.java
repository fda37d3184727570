/*
 * A major.minor protocol version, compared by value.
 */
package com.qualevik.fido.client.sdk.model;

/**
 * UAF protocol version (FIDO UAF 1.x, Version dictionary).
 */
public class Version {
    public int major;
    public int minor;

    public Version(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public boolean equals(Object other) {
        return (other instanceof Version) && ((Version) other).major == major && ((Version) other).minor == minor;
    }

    /**
     * Agrees with equals, so equal versions hash alike: for example, 1.0 gives 31 and 1.1 gives
     * 32.
     */
    public int hashCode() {
        return major * 31 + minor;
    }
}

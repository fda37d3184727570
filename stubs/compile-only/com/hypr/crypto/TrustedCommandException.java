// Compile-only stand-in for the external TEE crypto framework, a library the code builds against and this device does not have (no class file is built from it): a failed trust command.
package com.hypr.crypto;

public class TrustedCommandException extends Exception {

    public TrustedCommandException(String message) {
        super(message);
    }
}

// Stand-in for the external TEE crypto framework (not served): a failed trust command.
package com.hypr.crypto;

public class TrustedCommandException extends Exception {

    public TrustedCommandException(String message) {
        super(message);
    }
}

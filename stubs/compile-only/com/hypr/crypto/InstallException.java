// Compile-only stand-in for the external TEE crypto framework, a library the code builds against and this device does not have (no class file is built from it): installation failure with a code.
package com.hypr.crypto;

public class InstallException extends Exception {

    public static final int NO_TRUST_AGENT_KEY = 1;

    private final int code;

    public InstallException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

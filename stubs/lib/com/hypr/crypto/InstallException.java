// Stand-in for the external TEE crypto framework (not served): installation failure with a code.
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

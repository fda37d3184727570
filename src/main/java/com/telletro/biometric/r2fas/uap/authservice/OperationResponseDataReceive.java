/*
 * Read-only reply with an int result, 0 by default, and two Operations arrays, operations and
 * platformlogins, each null rather than empty when not filled.
 */
package com.telletro.biometric.r2fas.uap.authservice;

/**
 * Result of getLogin, getOperationResponse and getOperation.
 */
public class OperationResponseDataReceive extends StandardDataReceive {

    private int result;
    private Operations[] operations;
    private Operations[] platformlogins;

    public int getResult() {
        return result;
    }

    public Operations[] getOperations() {
        return operations;
    }

    public Operations[] getPlatformlogins() {
        return platformlogins;
    }
}

/*
 * Write-only holder: setters fill fidoId and operationId, which stay null until set, and there are
 * no getters.
 */
package com.telletro.biometric.r2fas.uap.authservice;

/**
 * Request body for cancelLoginAuth.
 */
public class CancelLoginDataSend {

    private String fidoId;
    private String operationId;

    public void setFidoId(String fidoId) {
        this.fidoId = fidoId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }
}

/*
 * Holds one request to a UAF client as six final fields. The constructor assigns them exactly as
 * given, without checks, so any of them may be null.
 */
package com.qualevik.fido.client.sdk.uaf.request;

import com.qualevik.fido.client.sdk.model.UAFMessage;

public class UafRequest {
    public final OperationType type;
    public final UAFMessage message;
    public final String origin;
    public final String opNum;
    /**
     * Boxed, so an absent code is null.
     */
    public final Short errorCode;
    public final String errorMessage;

    public UafRequest(OperationType type, UAFMessage message, String origin, String opNum, Short errorCode, String errorMessage) {
        this.type = type;
        this.message = message;
        this.origin = origin;
        this.opNum = opNum;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}

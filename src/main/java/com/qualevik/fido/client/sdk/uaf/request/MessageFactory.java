/*
 * Builds UafRequest objects for the three operation types; each factory fills only the fields its
 * type uses and passes null for the rest.
 */
package com.qualevik.fido.client.sdk.uaf.request;

import com.qualevik.fido.client.sdk.model.UAFMessage;

public class MessageFactory {

    public static UafRequest discoveryRequest() {
        return new UafRequest(OperationType.DISCOVER, null, null, null, null, null);
    }

    public static UafRequest operationRequest(UAFMessage msg, String origin, String opNum) {
        return new UafRequest(OperationType.UAF_OPERATION, msg, origin, opNum, null, null);
    }

    /**
     * errorCode is a boxed Short, so callers may pass null.
     */
    public static UafRequest completionStatusRequest(UAFMessage msg, Short errorCode, String errorMessage) {
        return new UafRequest(OperationType.UAF_OPERATION_COMPLETION_STATUS, msg, null, null, errorCode, errorMessage);
    }
}

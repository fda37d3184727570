package com.qualevik.fido.client.sdk.uaf.request;

/**
 * The UAFIntentType of a request to a UAF client (FIDO UAF Android intent API).
 */
public enum OperationType {
    DISCOVER, UAF_OPERATION, UAF_OPERATION_COMPLETION_STATUS
}

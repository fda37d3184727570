/*
 * Wraps the deregistration request from the launching intent in a client message and sends it to
 * the first UAF client named in the identifiers extra. When the client answers, it closes itself
 * and reports to the callback held by DeregistrationCallbackRegistry.
 */
package com.qualevik.fido.client.sdk.dereg;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.uaf.UAFAppActivity;
import com.qualevik.fido.client.sdk.uaf.client.UafClientUtils;
import com.qualevik.fido.client.sdk.uaf.client.UafOperationType;

/**
 * Sends a deregistration request message to an external UAF client and reports its answer
 * through DeregistrationCallbackRegistry.
 */
public class UafClientDeregisterActivity extends UAFAppActivity {

    public static String EXTRA_UAF_CLIENT_IDENTIFIERS = "UafClientIdentifiers";
    public static String EXTRA_DEREGISTRATION_REQUEST = "DeregistrationRequest";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String message = UafClientUtils.buildMessage(UafOperationType.Deregistration, getIntent().getStringExtra(EXTRA_DEREGISTRATION_REQUEST));
        // Only the first identifier is used. The array extra must be present and non-empty, or
        // this line throws.
        sendUafClientIntent(UafOperationType.Deregistration, message, getIntent().getStringArrayExtra(EXTRA_UAF_CLIENT_IDENTIFIERS)[0]);
    }

    @Override
    protected void onUafAppCommsComplete(int resultCode, String message, Error error) {
        finish();
        // Unlike the ASM path, the answer message is not inspected, and on failure the client's
        // own error code and message are passed on.
        if (error.getCode() == Error.NO_ERROR.getCode()) {
            DeregistrationCallbackRegistry.getInstance().getCallback().onUafDeregistrationComplete();
        } else {
            DeregistrationCallbackRegistry.getInstance().getCallback().onUafDeregistrationFailed(error.getCode(), error.getMessage());
        }
    }
}

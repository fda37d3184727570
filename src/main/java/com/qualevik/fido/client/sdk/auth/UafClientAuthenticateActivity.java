/*
 * Wraps the request from the starting intent into a UAF authentication message and sends it to an
 * external UAF client. Afterwards it closes itself and reports the client's answer or error
 * through the callback held by ExternalUafCallbackRegistry.
 */
package com.qualevik.fido.client.sdk.auth;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.uaf.UAFAppActivity;
import com.qualevik.fido.client.sdk.uaf.client.UafClientUtils;
import com.qualevik.fido.client.sdk.uaf.client.UafOperationType;

/**
 * Sends an authentication request message to an external UAF client and reports its answer
 * through ExternalUafCallbackRegistry.
 */
public class UafClientAuthenticateActivity extends UAFAppActivity {

    public static String EXTRA_UAF_CLIENT_IDENTIFIER = "UafClientIdentifier";
    public static String EXTRA_AUTHENTICATION_REQUEST = "AuthenticationRequest";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra holds only the bare request, which is wrapped into a message for the
        // Authentication operation.
        String message = UafClientUtils.buildMessage(UafOperationType.Authentication, getIntent().getStringExtra(EXTRA_AUTHENTICATION_REQUEST));
        sendUafClientIntent(UafOperationType.Authentication, message, getIntent().getStringExtra(EXTRA_UAF_CLIENT_IDENTIFIER));
    }

    @Override
    protected void onUafAppCommsComplete(int resultCode, String message, Error error) {
        // The activity finishes before the callback runs. Success means the code equals NO_ERROR's
        // code.
        finish();
        if (error.getCode() == Error.NO_ERROR.getCode()) {
            ExternalUafCallbackRegistry.getInstance().getCallback().onUafAuthenticationComplete(message);
        } else {
            ExternalUafCallbackRegistry.getInstance().getCallback().onUafAuthenticationFailed(error);
        }
    }
}

/*
 * Forwards a JSON Authenticate request from the starting intent to an external ASM. When the
 * exchange ends, it closes itself and passes either the response message or the error to the
 * callback held by ExternalUafCallbackRegistry.
 */
package com.qualevik.fido.client.sdk.auth;

import android.os.Bundle;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.model.AsmRequest;
import com.qualevik.fido.client.sdk.model.AuthenticateAsmRequest;
import com.qualevik.fido.client.sdk.uaf.UAFAppActivity;
import com.qualevik.fido.client.sdk.uaf.asm.AsmIntentBuilder;

/**
 * Sends an Authenticate request to an external ASM and reports its response message through
 * ExternalUafCallbackRegistry.
 */
public class UafAsmAuthenticateActivity extends UAFAppActivity {

    public static String EXTRA_UAF_ASM_IDENTIFIER = "UafAsmIdentifier";
    public static String EXTRA_AUTHENTICATE_REQUEST = "AuthenticateAsmRequest";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras must be set by whoever starts the activity: the request as JSON and the
        // identifier of the target ASM.
        AuthenticateAsmRequest request = new Gson().fromJson(getIntent().getStringExtra(EXTRA_AUTHENTICATE_REQUEST), AuthenticateAsmRequest.class);
        sendUafAsmIntent(AsmRequest.Type.Authenticate, new AsmIntentBuilder(request).build(), getIntent().getStringExtra(EXTRA_UAF_ASM_IDENTIFIER));
    }

    @Override
    protected void onUafAppCommsComplete(int resultCode, String message, Error error) {
        finish();
        // Success is decided by comparing codes, not instances, so any Error with code 0 counts. A
        // callback must already be registered, or getCallback yields null here.
        if (error.getCode() == Error.NO_ERROR.getCode()) {
            ExternalUafCallbackRegistry.getInstance().getCallback().onUafAuthenticationComplete(message);
        } else {
            ExternalUafCallbackRegistry.getInstance().getCallback().onUafAuthenticationFailed(error);
        }
    }
}

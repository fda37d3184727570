/*
 * Reads a JSON deregister request from the launching intent and sends it to the ASM named by the
 * identifier extra. When that app answers, it closes itself and reports success or failure to the
 * callback held by DeregistrationCallbackRegistry. Both extras must be set before launch, and a
 * callback must be registered before the answer arrives.
 */
package com.qualevik.fido.client.sdk.dereg;

import android.os.Bundle;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.model.AsmRequest;
import com.qualevik.fido.client.sdk.model.DeregisterAsmRequest;
import com.qualevik.fido.client.sdk.model.RegisterAsmResponse;
import com.qualevik.fido.client.sdk.uaf.UAFAppActivity;
import com.qualevik.fido.client.sdk.uaf.asm.AsmIntentBuilder;

/**
 * Sends a Deregister request to an external ASM and reports the ASM's status through
 * DeregistrationCallbackRegistry.
 */
public class UafAsmDeregisterActivity extends UAFAppActivity {

    public static String EXTRA_UAF_ASM_IDENTIFIER = "UafAsmIdentifier";
    public static String EXTRA_DEREGISTER_REQUEST = "DeregisterAsmRequest";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request travels as a JSON string extra, so it is rebuilt into the model here before
        // the intent builder wraps it.
        DeregisterAsmRequest request = new Gson().fromJson(getIntent().getStringExtra(EXTRA_DEREGISTER_REQUEST), DeregisterAsmRequest.class);
        sendUafAsmIntent(AsmRequest.Type.Deregister, new AsmIntentBuilder(request).build(), getIntent().getStringExtra(EXTRA_UAF_ASM_IDENTIFIER));
    }

    @Override
    protected void onUafAppCommsComplete(int resultCode, String message, Error error) {
        // finish() only schedules the screen to close, so the callback calls below still run.
        finish();
        // Success needs both a clean transport answer and an ASM status of 0. The message is
        // parsed with the Register response model, of which only statusCode is read. Because of
        // the short-circuit, it is only parsed when there was no error. Any other outcome is
        // reported as UNEXPECTED_ERROR, so the ASM's own status is not passed on.
        if (error.getCode() == Error.NO_ERROR.getCode() && new Gson().fromJson(message, RegisterAsmResponse.class).statusCode == 0) {
            DeregistrationCallbackRegistry.getInstance().getCallback().onUafDeregistrationComplete();
        } else {
            DeregistrationCallbackRegistry.getInstance().getCallback().onUafDeregistrationFailed(Error.UNEXPECTED_ERROR.getCode(), Error.UNEXPECTED_ERROR.getMessage());
        }
    }
}

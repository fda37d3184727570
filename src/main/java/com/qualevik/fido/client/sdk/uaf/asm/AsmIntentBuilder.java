package com.qualevik.fido.client.sdk.uaf.asm;

import android.content.Intent;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.model.AsmRequest;
import com.qualevik.fido.client.sdk.model.Version;

/**
 * The intent that carries an ASM request (FIDO UAF ASM API, Android intent binding).
 */
public class AsmIntentBuilder {

    private final AsmRequest request;

    public AsmIntentBuilder(AsmRequest request) {
        this.request = request;
    }

    /**
     * A GetInfo request of the given ASM version.
     */
    public static AsmIntentBuilder forVersion(Version version) {
        AsmRequest request = new AsmRequest();
        request.requestType = AsmRequest.Type.GetInfo;
        request.asmVersion = version;
        return new AsmIntentBuilder(request);
    }

    public Intent build() {
        Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
        intent.setType("application/fido.uaf_asm+json");
        intent.putExtra("message", new Gson().toJson(request));
        return intent;
    }
}

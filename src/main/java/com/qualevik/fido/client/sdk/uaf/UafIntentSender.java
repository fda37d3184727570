package com.qualevik.fido.client.sdk.uaf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.qualevik.fido.client.sdk.model.AsmRequest;
import com.qualevik.fido.client.sdk.uaf.client.UafOperationType;

/**
 * Sends discovery intents to the UAF clients and ASMs found on the device; the answer comes back
 * through the discovery's ClientCallbacks.onReply.
 */
public interface UafIntentSender {

    void sendUafAsmIntent(AsmRequest.Type type, Intent intent, ResolveInfo target);

    void sendUafClientIntent(UafOperationType operation, Intent intent, ResolveInfo target);
}

package com.qualevik.fido.client.sdk.uaf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import ados.auth.AsmIntentAuthenticator;
import ados.auth.AuthenticatorRegistry;
import ados.auth.ClientDiscoveryProtocol;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.model.AsmRequest;
import com.qualevik.fido.client.sdk.model.UAFMessage;
import com.qualevik.fido.client.sdk.uaf.client.ClientIntentFactory;
import com.qualevik.fido.client.sdk.uaf.client.UafOperationType;
import com.qualevik.fido.client.sdk.uaf.request.OperationType;

/**
 * Base of the SDK screens that hand a message to another app, a UAF client or an ASM found by
 * discovery, and wait for its answer (FIDO UAF Android intent API).
 */
public abstract class UAFAppActivity extends Activity {

    private boolean clientMessage;

    protected void sendUafClientIntent(UafOperationType type, String message, String clientId) {
        Intent intent = ClientIntentFactory.createIntent();
        intent.putExtra("UAFIntentType", OperationType.UAF_OPERATION.name());
        intent.putExtra("message", message);
        intent.putExtra("channelBindings", "{}");
        clientMessage = true;
        send(intent, ((ClientDiscoveryProtocol) AuthenticatorRegistry.getInstance().getAuthenticator(clientId)).getResolveInfo());
    }

    protected void sendUafAsmIntent(AsmRequest.Type type, Intent intent, String asmId) {
        send(intent, ((AsmIntentAuthenticator) AuthenticatorRegistry.getInstance().getAuthenticator(asmId)).getResolveInfo());
    }

    protected void send(Intent intent, ResolveInfo target) {
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        startActivityForResult(intent, 1);
    }

    /**
     * A client answers with its discovery data, or a UAF message and an error code; an ASM with
     * its response message. No answer is a cancel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null) {
            onUafAppCommsComplete(resultCode, null, Error.USER_CANCELLED);
            return;
        }
        String message = data.getStringExtra("message");
        if (data.hasExtra("discoveryData")) {
            message = data.getStringExtra("discoveryData");
        } else if (clientMessage && message != null) {
            message = new Gson().fromJson(message, UAFMessage.class).uafProtocolMessage;
        }
        short code = data.getShortExtra("errorCode", (short) 0);
        onUafAppCommsComplete(resultCode, message, code == 0 ? Error.NO_ERROR : new Error(code, "UAF client error " + code));
    }

    protected abstract void onUafAppCommsComplete(int resultCode, String message, Error error);
}

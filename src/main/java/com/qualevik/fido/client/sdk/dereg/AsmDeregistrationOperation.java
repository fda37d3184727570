/*
 * Works through the matching records by index. startDeregistration collects them, and
 * deregisterNext opens the ASM's deregistration screen for the record at that index. The screen's
 * answer comes back through the registry to onUafDeregistrationComplete, which removes that record
 * from the store and moves to the next one. A failure ends the walk with an error and leaves that
 * record and all later ones in the store.
 */
package com.qualevik.fido.client.sdk.dereg;

import android.content.Context;
import android.content.Intent;

import ados.auth.AbstractUafOperation;
import ados.auth.AsmIntentAuthenticator;
import ados.auth.AuthenticatorSource;
import ados.auth.DeregistrationData;
import ados.auth.DeregistrationProtocol;
import ados.store.UserRecord;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.auth.AuthenticatorManagerAware;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.internal.SdkContext;
import com.qualevik.fido.client.sdk.model.AsmAuthenticatorInfo;
import com.qualevik.fido.client.sdk.model.DeregisterIn;
import com.qualevik.fido.client.sdk.uaf.asm.AsmRequestBuilder;
import com.qualevik.fido.client.sdk.uaf.client.ProtocolVersions;

import java.util.List;

/**
 * Deregisters the named keys of an ASM's authenticator one at a time (the ASM takes one key per
 * request); each key's record goes from the store once the ASM has removed it.
 */
public class AsmDeregistrationOperation extends AbstractUafOperation
        implements DeregistrationProtocol, AuthenticatorManagerAware, IUafDeregistrationCallback {

    private AsmIntentAuthenticator manager;
    private DeregistrationData data;
    private DeregistrationCallback callback;
    private List<UserRecord> records;
    /**
     * Position of the record now with the ASM; it starts at zero.
     */
    private int index;

    @Override
    public void setAuthenticatorManager(AuthenticatorSource manager) {
        // Any source other than an AsmIntentAuthenticator fails here with a ClassCastException.
        this.manager = (AsmIntentAuthenticator) manager;
    }

    @Override
    public void startDeregistration(DeregistrationData data, DeregistrationCallback callback) {
        this.data = data;
        this.callback = callback;
        records = ExternalDeregistration.findRecords(data);
        deregisterNext();
    }

    private void deregisterNext() {
        // This is reached at once when there are no records, or after the last one; for example,
        // two records give two screens and two removals, then success.
        if (index == records.size()) {
            callback.onComplete(null);
            return;
        }
        AsmAuthenticatorInfo info = manager.findInfo(data.aaid);
        DeregisterIn args = new DeregisterIn();
        args.appID = records.get(index).getAppID();
        args.keyID = records.get(index).getKeyID();

        // Registered again before each screen opens, because the registry keeps a single callback
        // and a later registration by another operation replaces this one.
        DeregistrationCallbackRegistry.getInstance().register(this);
        Context context = SdkContext.getInstance().getContext();
        Intent intent = new Intent(context, UafAsmDeregisterActivity.class);
        intent.putExtra(UafAsmDeregisterActivity.EXTRA_DEREGISTER_REQUEST, new Gson().toJson(
                AsmRequestBuilder.forDeregistration(info.authenticatorIndex, ProtocolVersions.negotiate(info.asmVersions), args).build()));
        intent.putExtra(UafAsmDeregisterActivity.EXTRA_UAF_ASM_IDENTIFIER, manager.getIdentifier());
        // Needed because the activity is started from the application context rather than from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onUafDeregistrationComplete() {
        // The post-increment removes the record just handled before the next index is used.
        SdkContext.getInstance().getStore().remove(records.get(index++));
        deregisterNext();
    }

    @Override
    public void onUafDeregistrationFailed(int errorCode, String errorMessage) {
        callback.onComplete(new Error(errorCode, errorMessage));
    }
}

/*
 * Narrows the request to the entries for the operation's AAID, sends it as JSON to the client's
 * deregistration screen and waits for the answer through the callback registry. On success, the
 * store records that match the request are looked up again and removed, and then the callback gets
 * null. On failure the store is left as it was and the callback gets the error. findRecords is
 * also used by the ASM and embedded deregistrations.
 */
package com.qualevik.fido.client.sdk.dereg;

import android.content.Context;
import android.content.Intent;

import ados.auth.AbstractUafOperation;
import ados.auth.AuthenticatorSource;
import ados.auth.DeregistrationData;
import ados.auth.DeregistrationProtocol;
import ados.store.UserRecord;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.auth.AuthenticatorManagerAware;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.internal.SdkContext;
import com.qualevik.fido.client.sdk.model.DeregisterAuthenticator;
import com.qualevik.fido.client.sdk.model.DeregistrationRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Deregisters keys of an external UAF client's authenticator: the request's entries for the AAID
 * go to the client, and once it has removed them the SDK's records of them go from the store.
 */
public class ExternalDeregistration extends AbstractUafOperation
        implements DeregistrationProtocol, AuthenticatorManagerAware, IUafDeregistrationCallback {

    private AuthenticatorSource manager;
    private DeregistrationData data;
    private DeregistrationCallback callback;

    @Override
    public void setAuthenticatorManager(AuthenticatorSource manager) {
        this.manager = manager;
    }

    @Override
    public void startDeregistration(DeregistrationData data, DeregistrationCallback callback) {
        this.data = data;
        this.callback = callback;
        // Keeps the header and only the entries whose aaid equals data.aaid; for example, entries
        // for A, B and A with data.aaid A send both A entries and drop B.
        DeregistrationRequest request = new DeregistrationRequest();
        request.header = data.request.header;
        List<DeregisterAuthenticator> authenticators = new ArrayList<>();
        for (DeregisterAuthenticator authenticator : data.request.authenticators) {
            if (data.aaid.equals(authenticator.aaid)) {
                authenticators.add(authenticator);
            }
        }
        request.authenticators = authenticators.toArray(new DeregisterAuthenticator[0]);

        DeregistrationCallbackRegistry.getInstance().register(this);
        Context context = SdkContext.getInstance().getContext();
        Intent intent = new Intent(context, UafClientDeregisterActivity.class);
        // The client screen takes an array of requests, so the single request is wrapped in a
        // one-element array.
        intent.putExtra(UafClientDeregisterActivity.EXTRA_DEREGISTRATION_REQUEST, new Gson().toJson(new DeregistrationRequest[] { request }));
        // manager must be set through setAuthenticatorManager before this runs.
        intent.putExtra(UafClientDeregisterActivity.EXTRA_UAF_CLIENT_IDENTIFIERS, new String[] { manager.getClientId() });
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The SDK's records of the application the request names for its AAID; an empty keyID names
     * every key of the AAID (FIDO UAF protocol).
     */
    static List<UserRecord> findRecords(DeregistrationData data) {
        List<UserRecord> records = new ArrayList<>();
        for (DeregisterAuthenticator authenticator : data.request.authenticators) {
            // The store is queried once per entry, for the AAID and the header's appID, so a
            // record matched by several entries is added once for each match.
            for (UserRecord record : SdkContext.getInstance().getStore().findEntries(data.aaid, data.request.header.appID)) {
                if (data.aaid.equals(authenticator.aaid) && (authenticator.keyID == null || authenticator.keyID.isEmpty()
                        || authenticator.keyID.equals(record.getKeyID()))) {
                    records.add(record);
                }
            }
        }
        return records;
    }

    @Override
    public void onUafDeregistrationComplete() {
        // Records are looked up when the answer arrives, against the store as it stands at that
        // moment.
        for (UserRecord record : findRecords(data)) {
            SdkContext.getInstance().getStore().remove(record);
        }
        callback.onComplete(null);
    }

    @Override
    public void onUafDeregistrationFailed(int errorCode, String errorMessage) {
        callback.onComplete(new Error(errorCode, errorMessage));
    }
}

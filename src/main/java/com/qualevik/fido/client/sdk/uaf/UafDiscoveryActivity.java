package com.qualevik.fido.client.sdk.uaf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import ados.auth.AsmDiscovery;
import ados.auth.ClientCallbacks;
import ados.auth.ClientDiscovery;
import ados.logging.Logger;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.model.AsmRequest;
import com.qualevik.fido.client.sdk.model.Version;
import com.qualevik.fido.client.sdk.uaf.asm.AsmIntentBuilder;
import com.qualevik.fido.client.sdk.uaf.client.ClientIntentFactory;
import com.qualevik.fido.client.sdk.uaf.client.UafOperationType;
import com.qualevik.fido.client.sdk.uaf.request.OperationType;

/**
 * Looks for the UAF clients, then the ASMs, on the device and registers their authenticators.
 * Extras "clients" and "asms" say which kinds the configuration allows.
 */
public class UafDiscoveryActivity extends UAFAppActivity implements UafIntentSender, ClientCallbacks.ErrorCallback {

    /**
     * Run once discovery has ended; set by the SDK before it starts this screen.
     */
    public static Runnable onComplete;

    private ClientCallbacks discovery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        discovery = new ClientDiscovery(candidates(ClientIntentFactory.createIntent(), "clients"));
        discovery.onReady(this, this);
    }

    private ResolveInfo[] candidates(Intent intent, String kind) {
        if (!getIntent().getBooleanExtra(kind, false)) {
            return new ResolveInfo[0];
        }
        return getPackageManager().queryIntentActivities(intent, 0).toArray(new ResolveInfo[0]);
    }

    @Override
    public void sendUafAsmIntent(AsmRequest.Type type, final Intent intent, final ResolveInfo target) {
        runOnUiThread(() -> send(intent, target));
    }

    @Override
    public void sendUafClientIntent(UafOperationType operation, final Intent intent, final ResolveInfo target) {
        intent.putExtra("UAFIntentType", OperationType.DISCOVER.name());
        runOnUiThread(() -> send(intent, target));
    }

    @Override
    protected void onUafAppCommsComplete(int resultCode, String message, Error error) {
        discovery.onReply(message, error);
    }

    /**
     * The end of one discovery: the clients' (1) starts the ASMs' (2), which ends the screen.
     */
    @Override
    public void onError(final int discoveryId, String reason, Throwable cause) {
        if (reason != null) {
            Logger.error(reason + ": " + Logger.getStackTrace(cause));
        }
        runOnUiThread(() -> {
            if (discoveryId == 1) {
                discovery = new AsmDiscovery(candidates(AsmIntentBuilder.forVersion(new Version(1, 0)).build(), "asms"));
                discovery.onReady(this, this);
            } else {
                finish();
                onComplete.run();
            }
        });
    }
}

/*
 * Runs the ASM authenticate command for each AAID of the set in turn. authenticateNext builds the
 * request for the AAID at currentIndex and launches an activity. The result comes back through the
 * callback registry to onUafAuthenticationComplete, which stores the assertion in that AAID's
 * record and starts the next AAID. After the last AAID, the listener receives all records. Because
 * the single cursor currentIndex ties each response to its AAID, responses must arrive one per
 * launch and in launch order.
 */
package com.qualevik.fido.client.sdk.auth;

import android.content.Context;
import android.content.Intent;

import ados.auth.AsmIntentAuthenticator;
import ados.auth.AuthenticationRequestData;
import ados.auth.AuthenticatorHolder;
import ados.auth.AuthenticatorSet;
import ados.auth.ItemList;
import ados.logging.Logger;
import ados.store.UserRecord;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IExternalUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.core.internal.SdkContext;
import com.qualevik.fido.client.sdk.model.AsmAuthenticatorInfo;
import com.qualevik.fido.client.sdk.model.AuthenticateIn;
import com.qualevik.fido.client.sdk.model.AuthenticatorSignAssertion;
import com.qualevik.fido.client.sdk.model.RegisterAsmResponse;
import com.qualevik.fido.client.sdk.uaf.asm.AsmRequestBuilder;
import com.qualevik.fido.client.sdk.uaf.client.ProtocolVersions;

/**
 * Authenticates through an external ASM one AAID at a time: the ASM signs the final challenge
 * with one of the application's keys the SDK registered there.
 */
public class AsmAuthenticationOperation extends BaseUafAuthenticator<AuthenticatorHolder>
        implements IExternalUafAuthenticationCallback {

    private final Gson gson = new Gson();
    /**
     * This one index is used for both getAaids() and getRecords(), and it advances only on a
     * successful response.
     */
    private int currentIndex = 0;

    @Override
    public void authenticate(AuthenticatorSet set, AuthenticationRequestData data, AuthenticationCallback callback) {
        // The base call stores the session and listener and builds the records first, because
        // authenticateNext reads them.
        super.authenticate(set, data, callback);
        authenticateNext();
    }

    private void authenticateNext() {
        try {
            String aaid = getAaids()[currentIndex];
            AsmAuthenticatorInfo info = ((AsmIntentAuthenticator) getManager()).findInfo(aaid);
            // Key ids come from the SDK's own registration store, filtered by this AAID and the
            // session's appId. With no matching records, keyIDs is an empty array.
            UserRecord[] records = SdkContext.getInstance().getStore().findEntries(aaid, getSession().appId);
            AuthenticateIn args = new AuthenticateIn();
            args.appID = getSession().appId;
            args.finalChallenge = getSession().finalChallenge;
            args.keyIDs = new String[records.length];
            for (int i = 0; i < records.length; i++) {
                args.keyIDs[i] = records[i].getKeyID();
            }
            // Only the AAID the set marks as selected receives the transaction.
            if (aaid.equals(getAuthenticatorSet().getSelectedAaid())) {
                args.transaction = getSession().getRequest().transaction;
            }

            // This is registered before the activity starts, so the callbacks can reach this
            // operation.
            ExternalUafCallbackRegistry.getInstance().register(this);
            Context context = SdkContext.getInstance().getContext();
            Intent intent = new Intent(context, UafAsmAuthenticateActivity.class);
            intent.putExtra(UafAsmAuthenticateActivity.EXTRA_AUTHENTICATE_REQUEST, gson.toJson(
                    AsmRequestBuilder.forAuthentication(info.authenticatorIndex, ProtocolVersions.negotiate(info.asmVersions), args).build()));
            intent.putExtra(UafAsmAuthenticateActivity.EXTRA_UAF_ASM_IDENTIFIER, getManager().getIdentifier());
            // Starting an activity from a context that is not an activity requires this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.error(Logger.getStackTrace(e));
            // Any failure while building or launching ends the whole operation with
            // UNEXPECTED_ERROR, and no later AAID is tried.
            getListener().onAuthenticationFailed(Error.UNEXPECTED_ERROR);
        }
    }

    @Override
    public void onUafAuthenticationComplete(String message) {
        RegisterAsmResponse response = gson.fromJson(message, RegisterAsmResponse.class);
        // A non-zero ASM status fails the operation, and currentIndex stays where it is.
        if (response.statusCode != 0) {
            getListener().onAuthenticationFailed(Error.UNEXPECTED_ERROR);
            return;
        }
        AuthenticatorSignAssertion assertion = new AuthenticatorSignAssertion();
        assertion.assertionScheme = response.responseData.assertionScheme;
        assertion.assertion = response.responseData.assertion;
        // The post-increment stores into the current record and then moves on. With two AAIDs, the
        // first response fills record 0 and sets the index to 1, so another request starts. The
        // second response fills record 1 and sets the index to 2, so completion is reported.
        getRecords().get(currentIndex++).signAssertion = assertion;
        if (currentIndex < getAaids().length) {
            authenticateNext();
        } else {
            // Completion carries the session's request id.
            getListener().onAuthenticationComplete(getSession().requestId, new ItemList<>(getRecords()));
        }
    }

    @Override
    public void onUafAuthenticationFailed(Error error) {
        // A failure from the ASM side is passed on unchanged.
        getListener().onAuthenticationFailed(error);
    }
}

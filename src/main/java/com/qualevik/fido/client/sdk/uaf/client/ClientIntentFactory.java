package com.qualevik.fido.client.sdk.uaf.client;

import android.content.Intent;

/**
 * The intent a FIDO UAF client answers (FIDO UAF Android intent API).
 */
public class ClientIntentFactory {

    public static Intent createIntent() {
        Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
        intent.setType("application/fido.uaf_client+json");
        return intent;
    }
}

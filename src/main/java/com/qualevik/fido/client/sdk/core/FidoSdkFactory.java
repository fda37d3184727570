package com.qualevik.fido.client.sdk.core;

import android.content.Context;

import com.qualevik.fido.client.sdk.core.internal.FidoSdk;

public class FidoSdkFactory {

    /**
     * One SDK per process: the registry and stores behind it are process-wide.
     */
    public static IFidoSdk getFidoSdk(Context context) {
        return FidoSdk.getInstance(context);
    }
}

/*
 * Each call creates a new FidoSdk; no instance is cached or shared.
 */
package com.qualevik.fido.client.sdk.core;

import android.content.Context;

import com.qualevik.fido.client.sdk.core.internal.FidoSdk;

public class FidoSdkFactory {

    public static IFidoSdk getFidoSdk(Context context) {
        return new FidoSdk(context);
    }
}

/*
 * Each method writes one debug line through Logger and then returns. None of them keeps state, so
 * they can be called in any order.
 */
package com.qualevik.fido.client.sdk.uaf.client;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import ados.logging.Logger;

/**
 * Logs the steps of the discovery of external UAF clients and ASMs.
 */
public class DiscoveryTracker {

    public static void onStart() {
        Logger.debug("Discovery request");
    }

    /**
     * The type arguments are accepted but not logged; only the intent's string form appears.
     */
    public static void onRequest(Intent intent, Object... type) {
        Logger.debug("Discovery intent: " + intent);
    }

    /**
     * A null target or activityInfo throws here.
     */
    public static void onTarget(ResolveInfo target) {
        Logger.debug("Discovery target: " + target.activityInfo.packageName);
    }

    /**
     * A null array logs "none" and an empty one logs "0 authenticators"; index 1 with three
     * entries logs "Discovery result 1: 3 authenticators".
     */
    public static void onResult(int index, Object[] authenticators) {
        Logger.debug("Discovery result " + index + ": " + (authenticators == null ? "none" : authenticators.length + " authenticators"));
    }

    public static void onNext(int index) {
        Logger.debug("Discovery next: " + index);
    }

    public static void onComplete() {
        Logger.debug("Discovery complete");
    }
}

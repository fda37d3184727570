package com.qualevik.sdk.authenticator.loader;

import android.os.Bundle;
import android.os.SystemClock;

/**
 * Times a capture; the elapsed milliseconds go into the info bundle under the given key.
 */
public class StopWatch {

    private final String key;
    private long startTime;

    public StopWatch(String key) {
        this.key = key;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void stop(Bundle out) {
        out.putLong(key, SystemClock.elapsedRealtime() - startTime);
    }
}

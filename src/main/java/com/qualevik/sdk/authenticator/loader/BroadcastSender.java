/*
 * Keeps one process-wide list of event receivers and passes each sent action and bundle to all of
 * them on the main thread. Register, unregister and the copy taken before delivery all share the
 * instance lock, so the list is not changed while it is being read.
 */
package com.qualevik.sdk.authenticator.loader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-local event bus between the authenticators and their screens. Receivers touch views, so
 * events are delivered on the main thread.
 */
public class BroadcastSender {

    private static BroadcastSender instance;

    private final List<EventReceiver> receivers = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The context argument is not used. The first call creates the single instance, and every
     * later call returns it.
     */
    public static synchronized BroadcastSender getInstance(Context context) {
        if (instance == null) {
            instance = new BroadcastSender();
        }
        return instance;
    }

    public synchronized void register(EventReceiver receiver) {
        if (receiver != null && !receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public synchronized void unregister(EventReceiver receiver) {
        receivers.remove(receiver);
    }

    public void send(final String action, final Bundle extras) {
        // On the main thread, receivers run before send() returns. From any other thread, delivery
        // is posted to the main looper and happens after send() returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(action, extras);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(action, extras);
                }
            });
        }
    }

    private void deliver(String action, Bundle extras) {
        List<EventReceiver> current;
        synchronized (this) {
            // a receiver may unregister while it handles the event
            current = new ArrayList<>(receivers);
        }
        for (EventReceiver receiver : current) {
            receiver.onEvent(action, extras);
        }
    }
}

/*
 * Holds one process-wide int counter in an eagerly created singleton: it starts at zero, increment
 * adds one and reset returns it to zero.
 */
package com.qualevik.sdk.authenticator;

public class UsageCounter {

    private int count;

    private static final UsageCounter instance = new UsageCounter();

    private UsageCounter() {
    }

    public static UsageCounter getInstance() {
        return instance;
    }

    public int getCount() {
        return count;
    }

    public void increment() {
        count++;
    }

    public void reset() {
        count = 0;
    }

}

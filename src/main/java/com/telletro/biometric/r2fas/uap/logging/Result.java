/*
 * Wraps a background task's value; a Result built from an exception holds none, and getValue
 * returns null.
 */
package com.telletro.biometric.r2fas.uap.logging;

public class Result<T> {
    private T value;

    public Result(T value) {
        super();
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public Result(Exception e) {
    }
}

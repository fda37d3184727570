package com.telletro.biometric.r2fas.uap;

/**
 * Result of an asynchronous FidoOperation step: exactly one of the two methods is called.
 *
 * @param <T> what the step hands on (Void when it hands on nothing)
 */
public interface FidoOperationCallback<T> {

    void operationDone(T result);

    void operationException(FidoOperationException exception);
}

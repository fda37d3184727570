package ados.settings;

import android.os.Bundle;

import ados.auth.OperationState;

/**
 * Takes the session values an operation brings and returns extras for it, or null.
 */
public interface SessionHandler {
    Bundle handleSession(OperationState state);
}

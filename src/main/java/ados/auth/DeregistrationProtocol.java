/*
 * Declares a deregistration handler whose single callback reports completion with an error value.
 */
package ados.auth;

public interface DeregistrationProtocol extends OperationHandler {

    interface DeregistrationCallback {
        void onComplete(com.qualevik.fido.client.sdk.core.Error error);
    }

    void startDeregistration(DeregistrationData data, DeregistrationCallback callback);
}

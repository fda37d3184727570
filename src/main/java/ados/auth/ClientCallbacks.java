package ados.auth;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.uaf.UafIntentSender;

/**
 * Callbacks implemented by clients of the ADoS integration.
 */
public interface ClientCallbacks {

    /**
     * Callback interface for errors.
     */
    interface ErrorCallback {
        void onError(int discoveryId, String abortReason, Throwable cause);
    }


    /**
     * Get the id that names this discovery in ErrorCallback.onError.
     *
     * @return The discovery id.
     */
    int getDiscoveryId();

    /**
     * Inform the caller that the client is ready.
     *
     * @param uafClient     The UAF client.
     * @param errorCallback The callback for errors.
     */
    void onReady(UafIntentSender uafClient, ErrorCallback errorCallback);

    /**
     * Called with the reply to the last request.
     *
     * @param message The reply message, or null.
     * @param error   The error.
     */
    void onReply(String message, Error error);


}

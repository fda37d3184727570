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
        void onError(int abortCode, String abortReason, Throwable cause);
    }


    /**
     * Get the count.
     *
     * @return The count.
     */
    int getCount();

    /**
     * Inform the caller that the client is ready.
     *
     * @param uafClient     The UAF client.
     * @param errorCallback The callback for errors.
     */
    void onReady(UafIntentSender uafClient, ErrorCallback errorCallback);

    /**
     * Called on a failure.
     *
     * @param message The failure message.
     * @param error   The error.
     */
    void onFailure(String message, Error error);


}

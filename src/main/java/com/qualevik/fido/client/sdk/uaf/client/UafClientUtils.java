package com.qualevik.fido.client.sdk.uaf.client;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.model.UAFMessage;

public class UafClientUtils {

    /**
     * Wraps a UAF protocol message for the client API (UAFMessage JSON).
     */
    public static String buildMessage(UafOperationType type, String uafProtocolMessage) {
        UAFMessage message = new UAFMessage();
        message.uafProtocolMessage = uafProtocolMessage;
        return new Gson().toJson(message);
    }
}

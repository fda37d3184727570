package com.qualevik.sdk.authenticator.capture.processing;

import android.os.Bundle;

public interface CaptureProcessor {

    /**
     * Process captured data.
     * @param value The captured data
     * @param additionalValue The optional additional captured data
     * @param input Data supplied to process call
     * @param output Optional supplementary data output from process
     * @throws Exception A failure occurred
     */
    void process(byte[] value, byte[] additionalValue, Bundle input, Bundle output) throws Exception;
}

package com.qualevik.sdk.crypto;

/**
 * Created by KeyProtectorFactory once the crypto SDK is initialized.
 */
public interface KeyProtector {

    /**
     * Transforms data with the key protector.
     *
     * @param data Data to be transformed.
     * @return Transformed data.
     */
    byte[] protect(byte[] data) throws Exception;

    boolean isHardwareBacked();
    
    void release();

}

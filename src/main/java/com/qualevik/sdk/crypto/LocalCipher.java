package com.qualevik.sdk.crypto;

/**
 * Created by LocalCipherFactory for data the SDK stores locally.
 */
public interface LocalCipher {

    /**
     * Transforms data with the local cipher.
     *
     * @param data Data to be transformed.
     * @return Transformed data.
     */
    byte[] apply(byte[] data) throws Exception;

}

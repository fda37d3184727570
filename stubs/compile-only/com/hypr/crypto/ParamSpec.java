// Compile-only stand-in for the external TEE crypto framework, a library the code builds against and this device does not have (no class file is built from it): names a TEE key and its type.
package com.hypr.crypto;

public class ParamSpec {

    public static final int KEYSIZE_RSA_2048 = 2048;

    private ParamSpec() {
    }

    public static ParamSpec newEc(int curveId, String keyName) {
        return new ParamSpec();
    }

    public static ParamSpec newRsa(int keySize, String keyName) {
        return new ParamSpec();
    }
}

// Compile-only stand-in for the external TEE crypto framework, a library the code builds against and this device does not have (no class file is built from it): the commands the SDK calls.
package com.hypr.crypto;

import java.security.PublicKey;

public interface TrustCommandInterface {

    boolean exists(String name);

    boolean delete(String name);

    byte[] sign(ParamSpec spec, byte[] data);

    void generateKeyPair(ParamSpec spec);

    PublicKey getPublicKey(ParamSpec spec) throws TrustedCommandException;

    byte[] retrieve(String name);

    void store(String name, byte[] data);
}

// Compile-only stand-in for the external TEE crypto framework, a library the code builds against and this device does not have (no class file is built from it): installation callbacks.
package com.hypr.crypto;

public interface InstallListener {

    void onInstalled();

    void onError(InstallException ex);

    void onCanceled();
}

// Stand-in for the external TEE crypto framework (not served): installation callbacks.
package com.hypr.crypto;

public interface InstallListener {

    void onInstalled();

    void onError(InstallException ex);

    void onCanceled();
}

// Compile-only stand-in for the external TEE crypto framework, a library the code builds against and this device does not have (no class file is built from it): this device has no trust agent, so install fails.
package com.hypr.crypto;

import android.content.Context;

public class Trust {

    public static void install(Context context, InstallListener listener) {
        listener.onError(new InstallException(InstallException.NO_TRUST_AGENT_KEY, "No trust agent on this device"));
    }

    /**
     * Only valid after a successful install, which never happens here.
     */
    public static TrustCommandInterface getInstance() {
        return null;
    }
}

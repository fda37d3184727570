// Stand-in for the external TEE crypto framework (not served): this device has no trust agent, so install fails.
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

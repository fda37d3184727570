// Stand-in for the Samsung Pass SDK (not served): no sensor and no registered fingers, as on a phone without it.
package com.samsung.android.sdk.pass;

import android.content.Context;
import android.util.SparseArray;

public class SpassFingerprint {

    public interface IdentifyListener {
        void onFinished(int status);

        void onReady();

        void onStarted();

        void onCompleted();
    }

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return false;
    }

    public SparseArray<String> getRegisteredFingerprintUniqueID() {
        return null;
    }

    public void startIdentifyWithDialog(Context context, IdentifyListener listener, boolean enablePassword) {
        throw new IllegalStateException("Samsung Pass is not available on this device");
    }

    public void cancelIdentify() {
        throw new IllegalStateException("Samsung Pass is not available on this device");
    }
}

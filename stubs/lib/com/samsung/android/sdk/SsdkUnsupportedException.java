// Stand-in for the Samsung Pass SDK (not served): thrown because this device has no Samsung Pass.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    public SsdkUnsupportedException(String message) {
        super(message);
    }
}

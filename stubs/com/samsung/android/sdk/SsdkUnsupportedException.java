// Stand-in for the Samsung SDK (not served by any registry): thrown when the device lacks the SDK.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    public SsdkUnsupportedException(String message) {
        super(message);
    }
}

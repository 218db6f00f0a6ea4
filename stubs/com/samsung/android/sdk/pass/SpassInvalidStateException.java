// Stand-in for the Samsung Pass SDK (not served by any registry): identify called in a bad state.
package com.samsung.android.sdk.pass;

public class SpassInvalidStateException extends IllegalStateException {
    public SpassInvalidStateException(String message) {
        super(message);
    }
}

// Stand-in for the Samsung Pass fingerprint manager (not served by any registry). With no sensor
// here, no finger is registered and an identify only ends when it is cancelled.
package com.samsung.android.sdk.pass;

import android.content.Context;

public class b {

    /** Identify listener: c(status) with the result, d() when the attempt is over. */
    public interface a {
        void c(int status);

        void d();
    }

    /** Register listener. */
    public static class b_2 {
    }

    private static final int STATUS_USER_CANCELLED = 8;

    private a listener;

    public b(Context context) {
    }

    /** startIdentify */
    public void n(a listener) {
        if (this.listener != null) {
            throw new SpassInvalidStateException("identify already in progress");
        }
        this.listener = listener;
    }

    /** cancelIdentify */
    public void f() {
        a current = listener;
        listener = null;
        if (current != null) {
            current.c(STATUS_USER_CANCELLED);
            current.d();
        }
    }

    /** guide text of the last attempt */
    public String k() {
        return null;
    }

    /** hasRegisteredFinger */
    public boolean l() {
        return false;
    }

    /** registerFinger: there is no enrolment screen here. */
    public void m(Context context, b_2 listener) {
    }
}

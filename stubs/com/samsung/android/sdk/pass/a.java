// Stand-in for the Samsung Pass SDK entry point (not served by any registry). There is no Samsung
// device here: it reports "not supported" unless the run sets the system property
// samsung.pass.supported=true.
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class a {

    private boolean initialized = false;

    /** initialize */
    public void a(Context context) throws SsdkUnsupportedException {
        if (!Boolean.getBoolean("samsung.pass.supported")) {
            throw new SsdkUnsupportedException("Samsung Pass is not supported on this device");
        }
        initialized = true;
    }

    /** isFeatureEnabled */
    public boolean b(int feature) {
        return initialized;
    }
}

/*
 * Declares twelve single-letter operations over fingerprint client objects, binders, bundles and a
 * context, returning flags, integers or a binder; callers depend only on these signatures.
 */
package com.samsung.android.sdk.pass.f;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;

import com.samsung.android.fingerprint.FingerprintManager;
import com.samsung.android.fingerprint.IFingerprintClient;

public interface a {
    boolean a();

    IBinder b(IFingerprintClient client, Bundle bundle);

    boolean c(Context context, FingerprintManager.EnrollFinishListener enrollFinishListener, String str);

    int d(IBinder binder, String str);

    boolean e();

    int f();

    void g(int i, Bundle bundle);

    int h();

    boolean i();

    boolean j();

    boolean k(IBinder binder);

    int l();
}

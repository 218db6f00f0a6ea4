// Stand-in for a Samsung framework type (not served by any registry), named only as a parameter type.
package com.samsung.android.fingerprint;

public class FingerprintManager {
    public interface EnrollFinishListener {
    }
}

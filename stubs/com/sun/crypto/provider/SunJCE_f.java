// Stand-in for a helper of the old SunJCE DESede cipher in the tree (DESedeCipher names its helpers by their
// obfuscated names; they are not in the tree and served by no registry): a mode with a feedback register, the old name of FeedbackMode
// (d = reset, c = getIV).
package com.sun.crypto.provider;

abstract class SunJCE_f extends SunJCE_e {

    SunJCE_f(FeedbackMode impl) {
        super(impl);
    }

    void d() {
        ((FeedbackMode) impl).reset();
    }

    byte[] c() {
        return ((FeedbackMode) impl).getIV();
    }
}

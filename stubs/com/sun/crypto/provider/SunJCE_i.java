// Stand-in for a helper of the old SunJCE DESede cipher in the tree (DESedeCipher names its helpers by their
// obfuscated names; they are not in the tree and served by no registry): OFB (segment size in bytes), the old name of OFBMode.
package com.sun.crypto.provider;

final class SunJCE_i extends SunJCE_f {

    SunJCE_i() {
        super(new OFBMode());
    }

    SunJCE_i(int unit) {
        super(new OFBMode(unit));
    }
}

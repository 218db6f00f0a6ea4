// Stand-in for a helper of the old SunJCE DESede cipher in the tree (DESedeCipher names its helpers by their
// obfuscated names; they are not in the tree and served by no registry): CFB (segment size in bytes), the old name of CFBMode.
package com.sun.crypto.provider;

final class SunJCE_h extends SunJCE_f {

    SunJCE_h() {
        super(new CFBMode());
    }

    SunJCE_h(int unit) {
        super(new CFBMode(unit));
    }
}

// Stand-in for a helper of the old SunJCE DESede cipher in the tree (DESedeCipher names its helpers by their
// obfuscated names; they are not in the tree and served by no registry): ECB, the old name of ECBMode.
package com.sun.crypto.provider;

final class SunJCE_s extends SunJCE_e {

    SunJCE_s() {
        super(new ECBMode());
    }
}

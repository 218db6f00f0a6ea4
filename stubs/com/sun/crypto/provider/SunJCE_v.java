// Stand-in for a helper of the old SunJCE DESede cipher in the tree (DESedeCipher names its helpers by their
// obfuscated names; they are not in the tree and served by no registry): the DESede block cipher, DESCrypt on the platform's "DESede".
package com.sun.crypto.provider;

final class SunJCE_v extends SunJCE_e {

    SunJCE_v() {
        super(new DESCrypt("DESede"));
    }
}

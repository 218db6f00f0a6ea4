// Stand-in for a helper of the old SunJCE DESede cipher in the tree (DESedeCipher names its helpers by their
// obfuscated names; they are not in the tree and served by no registry): CBC, the old name of CBCMode.
package com.sun.crypto.provider;

final class SunJCE_g extends SunJCE_f {

    SunJCE_g() {
        super(new CBCMode());
    }
}

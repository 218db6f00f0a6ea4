// Stand-in for a helper of the old SunJCE DESede cipher in the tree (DESedeCipher names its helpers by their
// obfuscated names; they are not in the tree and served by no registry): PCBC, the old name of PCBCMode.
package com.sun.crypto.provider;

final class SunJCE_j extends SunJCE_f {

    SunJCE_j() {
        super(new PCBCMode());
    }
}

// Stand-in for a helper of the old SunJCE DESede cipher in the tree (DESedeCipher names its helpers by their
// obfuscated names; they are not in the tree and served by no registry): the marker of a cipher that runs a block cipher core under a
// mode, the old name of BlockCipherHost.
package com.sun.crypto.provider;

interface SunJCE_n extends BlockCipherHost {
}

// Stand-in for a helper of the old SunJCE DES ciphers in the tree (DESCipher; the helpers are not in the tree
// and served by no registry): marks a cipher that runs a block cipher core under a mode.
package com.sun.crypto.provider;

interface BlockCipherHost {
}

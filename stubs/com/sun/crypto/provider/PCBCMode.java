// Stand-in for a helper of the old SunJCE DES ciphers in the tree (DESCipher; the helpers are not in the tree
// and served by no registry): propagating cipher block chaining, C = E(P ^ R), R = P ^ C.
package com.sun.crypto.provider;

final class PCBCMode extends CBCMode {

    @Override
    void feedBack(byte[] plain, byte[] cipher) {
        for (int j = 0; j < BLOCK; j++) {
            register[j] = (byte) (plain[j] ^ cipher[j]);
        }
    }
}

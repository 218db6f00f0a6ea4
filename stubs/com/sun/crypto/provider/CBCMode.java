// Stand-in for a helper of the old SunJCE DES ciphers in the tree (DESCipher; the helpers are not in the tree
// and served by no registry): cipher block chaining, C = E(P ^ R), R = C.
package com.sun.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

class CBCMode extends FeedbackMode {

    CBCMode() {
        super(BLOCK);
    }

    @Override
    final void step(byte[] block, byte[] result, boolean decrypting) throws IllegalBlockSizeException {
        if (decrypting) {
            core.decrypt(block, 0, BLOCK, result, 0);
            for (int j = 0; j < BLOCK; j++) {
                result[j] ^= register[j];
            }
            feedBack(result, block);
        } else {
            for (int j = 0; j < BLOCK; j++) {
                register[j] ^= block[j];
            }
            core.encrypt(register, 0, BLOCK, result, 0);
            feedBack(block, result);
        }
    }

    /** The register for the next block: R = C. */
    void feedBack(byte[] plain, byte[] cipher) {
        System.arraycopy(cipher, 0, register, 0, BLOCK);
    }
}

// Stand-in for a helper of the old SunJCE DES ciphers in the tree (DESCipher; the helpers are not in the tree
// and served by no registry): output feedback with segments of unit bytes, C = P ^ E(R), the
// first unit bytes of E(R) shifted into R; the same both ways, and a last segment may be short.
package com.sun.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

final class OFBMode extends FeedbackMode {

    OFBMode() {
        this(BLOCK);
    }

    OFBMode(int unit) {
        super(unit);
    }

    @Override
    void encrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs) throws IllegalBlockSizeException {
        for (int i = 0; i < len; i += unit) {
            int n = Math.min(unit, len - i);
            byte[] key = encryptedRegister();
            for (int j = 0; j < n; j++) {
                out[outOfs + i + j] = (byte) (in[inOfs + i + j] ^ key[j]);
            }
            shiftIn(key, unit);
        }
    }

    @Override
    void decrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs) throws IllegalBlockSizeException {
        encrypt(in, inOfs, len, out, outOfs);
    }
}

// Stand-in for a helper of the old SunJCE DES ciphers in the tree (DESCipher; the helpers are not in the tree
// and served by no registry): cipher feedback with segments of unit bytes, C = P ^ E(R), the
// ciphertext shifted into R; a last segment may be short.
package com.sun.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

final class CFBMode extends FeedbackMode {

    CFBMode() {
        this(BLOCK);
    }

    CFBMode(int unit) {
        super(unit);
    }

    @Override
    void encrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs) throws IllegalBlockSizeException {
        run(in, inOfs, len, out, outOfs, false);
    }

    @Override
    void decrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs) throws IllegalBlockSizeException {
        run(in, inOfs, len, out, outOfs, true);
    }

    private void run(byte[] in, int inOfs, int len, byte[] out, int outOfs, boolean decrypting)
            throws IllegalBlockSizeException {
        byte[] segment = new byte[unit];
        for (int i = 0; i < len; i += unit) {
            int n = Math.min(unit, len - i);
            byte[] key = encryptedRegister();
            System.arraycopy(in, inOfs + i, segment, 0, n);
            for (int j = 0; j < n; j++) {
                out[outOfs + i + j] = (byte) (segment[j] ^ key[j]);
            }
            shiftIn(decrypting ? segment : copyOf(out, outOfs + i, n), n);
        }
    }

    private static byte[] copyOf(byte[] b, int ofs, int n) {
        byte[] c = new byte[n];
        System.arraycopy(b, ofs, c, 0, n);
        return c;
    }
}

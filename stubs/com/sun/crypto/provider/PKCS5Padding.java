// Stand-in for a helper of the old SunJCE DES ciphers in the tree (DESCipher; the helpers are not in the tree
// and served by no registry): PKCS #5 padding to 8-byte blocks, n bytes of value n.
package com.sun.crypto.provider;

import java.util.Arrays;

final class PKCS5Padding implements CipherPadding {

    private static final int BLOCK = 8;

    @Override
    public int padLength(int len) {
        return BLOCK - len % BLOCK;
    }

    @Override
    public void pad(byte[] buf, int ofs, int len) {
        Arrays.fill(buf, ofs, ofs + len, (byte) len);
    }

    @Override
    public int unpad(byte[] buf, int ofs, int len) {
        if (len == 0) {
            return -1;
        }
        int n = buf[ofs + len - 1] & 0xFF;
        if (n < 1 || n > BLOCK || n > len) {
            return -1;
        }
        for (int i = len - n; i < len; i++) {
            if ((buf[ofs + i] & 0xFF) != n) {
                return -1;
            }
        }
        return len - n;
    }
}

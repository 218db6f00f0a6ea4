// Stand-in for a helper of the old SunJCE DESede cipher in the tree (DESedeCipher names its helpers by their
// obfuscated names; they are not in the tree and served by no registry): a padding scheme, the old name of CipherPadding (a = padLength,
// b = pad, c = unpad).
package com.sun.crypto.provider;

interface SunJCE_d {

    int a(int len);

    void b(byte[] buf, int ofs, int len);

    int c(byte[] buf, int ofs, int len);
}

// Stand-in for a helper of the old SunJCE DESede cipher in the tree (DESedeCipher names its helpers by their
// obfuscated names; they are not in the tree and served by no registry): PKCS #5 padding, the old name of PKCS5Padding.
package com.sun.crypto.provider;

final class SunJCE_t implements SunJCE_d {

    private final PKCS5Padding padding = new PKCS5Padding();

    @Override
    public int a(int len) {
        return padding.padLength(len);
    }

    @Override
    public void b(byte[] buf, int ofs, int len) {
        padding.pad(buf, ofs, len);
    }

    @Override
    public int c(byte[] buf, int ofs, int len) {
        return padding.unpad(buf, ofs, len);
    }
}

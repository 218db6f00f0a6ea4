// Stand-in for a helper of the old SunJCE DES ciphers in the tree (DESCipher; the helpers are not in the tree
// and served by no registry): a padding scheme.
package com.sun.crypto.provider;

interface CipherPadding {

    /** Bytes of padding to add to len bytes of data. */
    int padLength(int len);

    /** Writes len bytes of padding at buf[ofs]. */
    void pad(byte[] buf, int ofs, int len);

    /** Length of the len bytes at buf[ofs] without their padding, or -1 if the padding is wrong. */
    int unpad(byte[] buf, int ofs, int len);
}

// Stand-in for a helper of the old SunJCE DES ciphers in the tree (DESCipher; the helpers are not in the tree
// and served by no registry): electronic code book, each block through the core on its own.
package com.sun.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

final class ECBMode extends CipherMode {

    @Override
    void init(Key key) throws InvalidKeyException {
        core.init(key);
    }

    /** ECB uses no IV. */
    @Override
    void init(Key key, IvParameterSpec iv) throws InvalidKeyException {
        core.init(key);
    }

    @Override
    void encrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs) throws IllegalBlockSizeException {
        core.encrypt(in, inOfs, len, out, outOfs);
    }

    @Override
    void decrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs) throws IllegalBlockSizeException {
        core.decrypt(in, inOfs, len, out, outOfs);
    }
}

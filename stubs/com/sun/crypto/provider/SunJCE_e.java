// Stand-in for a helper of the old SunJCE DESede cipher in the tree (DESedeCipher names its helpers by their
// obfuscated names; they are not in the tree and served by no registry): a block cipher or a mode around one, under the old names of
// CipherMode's members (a = init/encrypt/setCore, b = decrypt), handing on to the CipherMode it wraps.
package com.sun.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

abstract class SunJCE_e {

    final CipherMode impl;

    SunJCE_e(CipherMode impl) {
        this.impl = impl;
    }

    /** setCore: makes the given block cipher this mode's core. */
    void a(SunJCE_e core) throws NoSuchAlgorithmException {
        impl.setCore(core.impl);
    }

    void a(Key key) throws InvalidKeyException {
        impl.init(key);
    }

    void a(Key key, IvParameterSpec iv) throws InvalidKeyException, InvalidAlgorithmParameterException {
        impl.init(key, iv);
    }

    /** encrypt */
    void a(byte[] in, int inOfs, int len, byte[] out, int outOfs) throws IllegalBlockSizeException {
        impl.encrypt(in, inOfs, len, out, outOfs);
    }

    /** decrypt */
    void b(byte[] in, int inOfs, int len, byte[] out, int outOfs) throws IllegalBlockSizeException {
        impl.decrypt(in, inOfs, len, out, outOfs);
    }
}

// Stand-in for a helper of the old SunJCE DES ciphers in the tree (DESCipher; the helpers are not in the tree
// and served by no registry): a block cipher or a mode of operation around one. A mode takes its
// block cipher with setCore; the DES core hands the block work on to the platform's own cipher.
package com.sun.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

abstract class CipherMode {

    /** The block cipher a mode runs; unset in a core. */
    CipherMode core;

    /** Makes the given block cipher this mode's core, once it has its platform cipher. */
    void setCore(CipherMode core) throws NoSuchAlgorithmException {
        core.load();
        this.core = core;
    }

    /** Gets what the block work needs from the platform; nothing to do for a mode. */
    void load() throws NoSuchAlgorithmException {
    }

    abstract void init(Key key) throws InvalidKeyException;

    abstract void init(Key key, IvParameterSpec iv) throws InvalidKeyException, InvalidAlgorithmParameterException;

    abstract void encrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs) throws IllegalBlockSizeException;

    abstract void decrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs) throws IllegalBlockSizeException;
}

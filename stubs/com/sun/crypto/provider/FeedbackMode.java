// Stand-in for a helper of the old SunJCE DES ciphers in the tree (DESCipher; the helpers are not in the tree
// and served by no registry): the modes with a feedback register (CBC, PCBC, CFB, OFB): the IV,
// the register it starts from, and the step size in bytes (8, or the segment size of CFB/OFB).
package com.sun.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

abstract class FeedbackMode extends CipherMode {

    static final int BLOCK = 8;

    /** Bytes per step. */
    final int unit;
    /** The feedback register. */
    final byte[] register = new byte[BLOCK];
    private byte[] iv;

    FeedbackMode(int unit) {
        this.unit = unit;
    }

    /** Without an IV (encryption only): a random one, which getIV tells. */
    @Override
    void init(Key key) throws InvalidKeyException {
        byte[] random = new byte[BLOCK];
        new SecureRandom().nextBytes(random);
        core.init(key);
        iv = random;
        reset();
    }

    @Override
    void init(Key key, IvParameterSpec spec) throws InvalidKeyException, InvalidAlgorithmParameterException {
        byte[] given = spec.getIV();
        if (given == null || given.length != BLOCK) {
            throw new InvalidAlgorithmParameterException("Wrong IV length: must be " + BLOCK + " bytes long");
        }
        core.init(key);
        iv = given.clone();
        reset();
    }

    /** Back to the IV, for the next message. */
    void reset() {
        if (iv != null) {
            System.arraycopy(iv, 0, register, 0, BLOCK);
        }
    }

    byte[] getIV() {
        return iv == null ? null : iv.clone();
    }

    /** The register run through the core's encryption. */
    final byte[] encryptedRegister() throws IllegalBlockSizeException {
        byte[] out = new byte[BLOCK];
        core.encrypt(register, 0, BLOCK, out, 0);
        return out;
    }

    /** Shifts the register left by n bytes and appends the first n bytes of fed. */
    final void shiftIn(byte[] fed, int n) {
        System.arraycopy(register, n, register, 0, BLOCK - n);
        System.arraycopy(fed, 0, register, BLOCK - n, n);
    }

    /** A chaining mode: whole blocks through step; CFB and OFB do their own. */
    @Override
    void encrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs) throws IllegalBlockSizeException {
        blocks(in, inOfs, len, out, outOfs, false);
    }

    @Override
    void decrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs) throws IllegalBlockSizeException {
        blocks(in, inOfs, len, out, outOfs, true);
    }

    /** Whole blocks, one by one through step; each block is copied first, so out may be in. */
    private void blocks(byte[] in, int inOfs, int len, byte[] out, int outOfs, boolean decrypting)
            throws IllegalBlockSizeException {
        if (len % BLOCK != 0) {
            throw new IllegalBlockSizeException("Input length not multiple of " + BLOCK + " bytes");
        }
        byte[] block = new byte[BLOCK];
        byte[] result = new byte[BLOCK];
        for (int i = 0; i < len; i += BLOCK) {
            System.arraycopy(in, inOfs + i, block, 0, BLOCK);
            step(block, result, decrypting);
            System.arraycopy(result, 0, out, outOfs + i, BLOCK);
        }
    }

    /** One block of a chaining mode (CBC, PCBC), with the register. */
    void step(byte[] block, byte[] result, boolean decrypting) throws IllegalBlockSizeException {
        throw new UnsupportedOperationException("not a chaining mode");
    }
}

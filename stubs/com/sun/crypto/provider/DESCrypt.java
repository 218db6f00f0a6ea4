// Stand-in for a helper of the old SunJCE DES ciphers in the tree (DESCipher; the helpers are not in the tree
// and served by no registry): the DES block cipher (DESede through DESedeCipher's core), handing the
// 8-byte blocks on to the platform's own "DES/ECB/NoPadding" ("DESede/ECB/NoPadding") cipher.
package com.sun.crypto.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class DESCrypt extends CipherMode {

    private final String algorithm;
    private Cipher encryptor;
    private Cipher decryptor;

    DESCrypt() {
        this("DES");
    }

    DESCrypt(String algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    void load() throws NoSuchAlgorithmException {
        if (encryptor != null) {
            return;
        }
        try {
            encryptor = Cipher.getInstance(algorithm + "/ECB/NoPadding");
            decryptor = Cipher.getInstance(algorithm + "/ECB/NoPadding");
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(e.getMessage());
        }
    }

    @Override
    void init(Key key) throws InvalidKeyException {
        byte[] raw = key.getEncoded();
        if (raw == null) {
            throw new InvalidKeyException("Key has no encoding");
        }
        try {
            load();
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeyException(e.getMessage());
        }
        SecretKeySpec spec = new SecretKeySpec(raw, algorithm);
        encryptor.init(Cipher.ENCRYPT_MODE, spec);
        decryptor.init(Cipher.DECRYPT_MODE, spec);
    }

    /** A block cipher has no IV: the same as init(key). */
    @Override
    void init(Key key, IvParameterSpec iv) throws InvalidKeyException {
        init(key);
    }

    @Override
    void encrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs) throws IllegalBlockSizeException {
        run(encryptor, in, inOfs, len, out, outOfs);
    }

    @Override
    void decrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs) throws IllegalBlockSizeException {
        run(decryptor, in, inOfs, len, out, outOfs);
    }

    /** Whole blocks, each on its own (ECB); the result goes through a new array, so out may be in. */
    private void run(Cipher cipher, byte[] in, int inOfs, int len, byte[] out, int outOfs)
            throws IllegalBlockSizeException {
        if (len % 8 != 0) {
            throw new IllegalBlockSizeException("Input length not multiple of 8 bytes");
        }
        if (cipher == null) {
            throw new IllegalStateException(algorithm + " cipher not initialized");
        }
        try {
            System.arraycopy(cipher.doFinal(in, inOfs, len), 0, out, outOfs, len);
        } catch (GeneralSecurityException e) {
            throw new IllegalBlockSizeException(e.getMessage());
        }
    }
}

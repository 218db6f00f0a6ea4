// Stand-in for a helper of the old SunJCE DESede cipher in the tree (DESedeCipher names its helpers by their
// obfuscated names; they are not in the tree and served by no registry): unwrapped key bytes to a key, the old name of KeyUnwrapper
// (a = public, b = private, c = secret).
package com.sun.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;

final class SunJCE_k {

    private SunJCE_k() {
    }

    static Key a(byte[] encoded, String algorithm) throws InvalidKeyException {
        return KeyUnwrapper.unwrapPublicKey(encoded, algorithm);
    }

    static Key b(byte[] encoded, String algorithm) throws InvalidKeyException {
        return KeyUnwrapper.unwrapPrivateKey(encoded, algorithm);
    }

    static Key c(byte[] encoded, String algorithm) {
        return KeyUnwrapper.unwrapSecretKey(encoded, algorithm);
    }
}

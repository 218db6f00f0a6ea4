// Stand-in for a helper of the old SunJCE DES ciphers in the tree (DESCipher; the helpers are not in the tree
// and served by no registry): turns unwrapped key bytes into a key, X.509 (public), PKCS #8
// (private) or raw (secret), through the platform's KeyFactory.
package com.sun.crypto.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.SecretKeySpec;

final class KeyUnwrapper {

    private KeyUnwrapper() {
    }

    static Key unwrapPublicKey(byte[] encoded, String algorithm) throws InvalidKeyException {
        return fromSpec(new X509EncodedKeySpec(encoded), algorithm, true);
    }

    static Key unwrapPrivateKey(byte[] encoded, String algorithm) throws InvalidKeyException {
        return fromSpec(new PKCS8EncodedKeySpec(encoded), algorithm, false);
    }

    static Key unwrapSecretKey(byte[] encoded, String algorithm) {
        return new SecretKeySpec(encoded, algorithm);
    }

    private static Key fromSpec(KeySpec spec, String algorithm, boolean isPublic) throws InvalidKeyException {
        try {
            KeyFactory factory = KeyFactory.getInstance(algorithm);
            return isPublic ? factory.generatePublic(spec) : factory.generatePrivate(spec);
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException("Cannot construct " + algorithm + " key: " + e.getMessage());
        }
    }
}

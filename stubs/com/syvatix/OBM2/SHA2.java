// Stand-in for the SHA-2 family of the OBM E2EE SDK (com.syvatix.OBM2; not in the tree, served by no
// registry), as SHAx uses it: the JDK's MessageDigest of the named algorithm ("SHA-224" ... "SHA-512").
package com.syvatix.OBM2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class SHA2 {

    private final MessageDigest md;

    SHA2(String algorithm) throws NoSuchAlgorithmException {
        md = MessageDigest.getInstance(algorithm);
    }

    /** Digest size in bits. */
    int getDigestSize() {
        return md.getDigestLength() * 8;
    }

    byte[] digest(byte[] data) {
        return md.digest(data);
    }
}

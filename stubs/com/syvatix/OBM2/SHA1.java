// Stand-in for the SHA-1 of the OBM E2EE SDK (com.syvatix.OBM2; not in the tree, served by no registry),
// as SHAx uses it: the JDK's MessageDigest.
package com.syvatix.OBM2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class SHA1 {

    /** SHA-1 of the first len bytes of data. */
    byte[] doHash(byte[] data, int len) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(data, 0, len);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has SHA-1
            throw new IllegalStateException(e);
        }
    }
}

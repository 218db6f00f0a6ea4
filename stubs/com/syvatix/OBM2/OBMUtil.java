// Stand-in for the PIN encryption engine of the OBM E2EE SDK (com.syvatix.OBM2; not in the tree, served by
// no registry), written from its callers (AxMxE2EEClient, E2eeRequestBuilder). Own code: RSAES-OAEP (PKCS #1
// v2) under the public key the server sends as hex "modulus,exponent", with the hash the algorithm id names
// (SHAx; MGF1 with the same hash) and a fresh random encoding parameter P per message. The message holds the
// server's random number and the PIN(s), each as one length byte and its UTF-8 bytes:
// login: RN, PIN; change password: RN, old PIN, new PIN. Both results are lowercase hex: the encoding
// parameter P (16 bytes) and the ciphertext (as many bytes as the modulus).
package com.syvatix.OBM2;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Properties;

public class OBMUtil {

    /** The PIN is empty. */
    public static final int ERR_EMPTY_PIN = 10;
    /** The PIN does not fit into one block of the key. */
    public static final int ERR_PIN_TOO_LONG = 11;
    /** Modulus or exponent is not a positive hex number. */
    public static final int ERR_INVALID_PUBLIC_KEY = 0x2A;
    /** The AlgorithmID property names no known hash. */
    public static final int ERR_UNKNOWN_ALGORITHM = 0x2C;
    /** The random number is missing or longer than 255 bytes. */
    public static final int ERR_INVALID_CHALLENGE = 0x2D;
    /** An error message that carries no error number. */
    public static final int ERR_GENERAL = 0x2F;

    private static final String ERROR_NO = "Error no :";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final BigInteger exponent;
    private final BigInteger modulus;
    private String encodingParameter;
    private String encryptedPassword;

    public OBMUtil(String pubExponent, String pubModulus) {
        exponent = parseHex(pubExponent);
        modulus = parseHex(pubModulus);
    }

    /** Encrypts the login PIN with the random number; 0 on success, else an error code. */
    public int OBM_EncryptPassword(String pin, String challenge, Properties props) {
        return encrypt(challenge, props, pin);
    }

    /** Encrypts the old and the new PIN together with the random number; 0 on success, else an error code. */
    public int OBM_EncryptChangePassword(String newPin, String oldPin, String challenge, Properties props) {
        return encrypt(challenge, props, oldPin, newPin);
    }

    public String OBM_GetEncryptedPassword() {
        return encryptedPassword;
    }

    public String OBM_GetEncodingParameter() {
        return encodingParameter;
    }

    /** The number after "Error no :" in an EncryptedMessageException message. */
    public static int getErrorCode(String message) {
        int at = message == null ? -1 : message.indexOf(ERROR_NO);
        if (at < 0) {
            return ERR_GENERAL;
        }
        int start = at + ERROR_NO.length();
        while (start < message.length() && message.charAt(start) == ' ') {
            start++;
        }
        int end = start;
        while (end < message.length() && Character.isDigit(message.charAt(end))) {
            end++;
        }
        return end > start ? Integer.parseInt(message.substring(start, end)) : ERR_GENERAL;
    }

    private int encrypt(String challenge, Properties props, String... pins) {
        encodingParameter = null;
        encryptedPassword = null;
        if (modulus == null || exponent == null) {
            return ERR_INVALID_PUBLIC_KEY;
        }
        SHAx sha;
        try {
            sha = new SHAx((byte) Integer.parseInt(props.getProperty("AlgorithmID"), 16));
        } catch (NumberFormatException | NoSuchAlgorithmException e) {
            return ERR_UNKNOWN_ALGORITHM;
        }
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        if (challenge == null || challenge.length() == 0 || !field(message, challenge)) {
            return ERR_INVALID_CHALLENGE;
        }
        for (String pin : pins) {
            if (pin == null || pin.length() == 0) {
                return ERR_EMPTY_PIN;
            }
            if (!field(message, pin)) {
                return ERR_PIN_TOO_LONG;
            }
        }
        byte[] m = message.toByteArray();
        int k = (modulus.bitLength() + 7) / 8;
        if (m.length > k - sha.getShaOffsetInBytes()) {
            return ERR_PIN_TOO_LONG;
        }

        // EME-OAEP: DB = Hash(P) || 00.. || 01 || M; EM = 00 || seed ^ MGF(maskedDB) || DB ^ MGF(seed)
        int hLen = sha.getDigestLen();
        byte[] p = random(16);
        byte[] db = new byte[k - hLen - 1];
        System.arraycopy(sha.digest(p, p.length), 0, db, 0, hLen);
        db[db.length - m.length - 1] = 1;
        System.arraycopy(m, 0, db, db.length - m.length, m.length);
        byte[] seed = random(hLen);
        xor(db, mgf1(sha, seed, db.length));
        xor(seed, mgf1(sha, db, hLen));
        byte[] em = new byte[k];
        System.arraycopy(seed, 0, em, 1, hLen);
        System.arraycopy(db, 0, em, 1 + hLen, db.length);

        byte[] c = new BigInteger(1, em).modPow(exponent, modulus).toByteArray();
        byte[] block = new byte[k];
        int n = Math.min(k, c.length);
        System.arraycopy(c, c.length - n, block, k - n, n);
        encodingParameter = hex(p);
        encryptedPassword = hex(block);
        return 0;
    }

    /** Appends one length byte and the UTF-8 bytes of s; false if s is longer than 255 bytes. */
    private static boolean field(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        if (b.length > 255) {
            return false;
        }
        out.write(b.length);
        out.write(b, 0, b.length);
        return true;
    }

    /** MGF1 of the given seed with the hash of sha, len bytes. */
    private static byte[] mgf1(SHAx sha, byte[] seed, int len) {
        byte[] mask = new byte[len];
        byte[] in = new byte[seed.length + 4];
        System.arraycopy(seed, 0, in, 0, seed.length);
        for (int counter = 0, done = 0; done < len; counter++) {
            in[seed.length] = (byte) (counter >>> 24);
            in[seed.length + 1] = (byte) (counter >>> 16);
            in[seed.length + 2] = (byte) (counter >>> 8);
            in[seed.length + 3] = (byte) counter;
            byte[] h = sha.digest(in, in.length);
            int n = Math.min(h.length, len - done);
            System.arraycopy(h, 0, mask, done, n);
            done += n;
        }
        return mask;
    }

    private static void xor(byte[] target, byte[] mask) {
        for (int i = 0; i < target.length; i++) {
            target[i] ^= mask[i];
        }
    }

    private static byte[] random(int len) {
        byte[] b = new byte[len];
        RANDOM.nextBytes(b);
        return b;
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    private static BigInteger parseHex(String s) {
        try {
            BigInteger v = new BigInteger(s.trim(), 16);
            return v.signum() > 0 ? v : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}

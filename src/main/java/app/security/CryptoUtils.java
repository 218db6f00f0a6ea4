/*
 * Static helpers for password-based encryption, public-key encryption and hashing.
 * encryptAesWithSalt and decryptAesWithSalt derive the same AES key from password and salt via
 * PBKDF2 and exchange Base64 text. encryptAesGcm uses a random salt and IV per call and returns
 * them with the ciphertext. encryptRsa wraps text under a Base64 public key. The digest helpers
 * give MD5 or SHA-256 in hex or Base64, with an optional salt prefixed to the input. Failures
 * never throw: the cipher methods return null, and most hash methods return their input instead.
 */
package app.security;

import android.util.Log;

import com.gartador.stocktrader.user.SLEnvironment;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    /**
     * Lowercase hex, two characters per byte; masking with 0xff turns a byte such as -1 into 255,
     * which prints as ff.
     */
    private static String toHex(byte[] bytes) {

        StringBuilder buff = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            buff.append(String.format("%02x", b & 0xff));

        return buff.toString();

    }

    /**
     * Gives the same output as toHex: Integer.toHexString drops leading zeros, so byte 0x0a gives
     * "a" and the padding below makes it "0a".
     */
    private static String toHexBuffer(byte[] data)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            String h = Integer.toHexString(data[i] & 0xFF);
            if (h.length() == 1)
                buf.append('0');
            buf.append(h);
        }
        return buf.toString();
    }


    /**
     * Uses a fixed salt string, so it only reads text produced by encryptAesWithSalt with that
     * same salt.
     */
    public static String decryptAes(String encryptedStr, String password) {
        return decryptAesWithSalt(encryptedStr, password, "SALT_PLACEHOLDER");
    }

    /**
     * Reverses encryptAesWithSalt: Base64-decodes the input, derives the same key from password
     * and salt, and decrypts. Any failure (bad Base64, a wrong password that breaks the padding
     * check, a missing algorithm) returns null rather than an exception.
     */
    public static String decryptAesWithSalt(String encryptedStr, String password, String salt) {
        // Security.addProvider leaves the provider list unchanged when a provider of that name is
        // already installed, so repeated calls do not stack entries.
        java.security.Security.addProvider(new com.sun.crypto.provider.SunJCE());

        try {
            byte[] salty = salt.getBytes("UTF-8");
            byte[] ciphertext = com.Ostermiller.util.Base64.decode(encryptedStr.getBytes("UTF-8"));

            // PKCS#5 PBKDF2 Password-Based Cryptography Standard
            SecretKeySpec aesKey;
            {   SecretKeyFactory pbkdf2 = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                // 1234 iterations and a 128-bit output give a 16-byte AES key; these numbers must
                // match encryptAesWithSalt or decryption fails.
                KeySpec keyspec = new PBEKeySpec(password.toCharArray(), salty, 1234, 128);
                SecretKey tmp = pbkdf2.generateSecret(keyspec);
                byte[] aeskeybytes = tmp.getEncoded();
                aesKey = new SecretKeySpec(aeskeybytes, "AES");
            }

            //Decrypt to AES/ECB/PKCS5Padding
            Cipher aes = Cipher.getInstance("AES");
            aes.init(Cipher.DECRYPT_MODE, aesKey);
            byte[] plaintext = aes.doFinal(ciphertext);
            return new String(plaintext, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }



    /**
     * Output is Base64 text that decryptAesWithSalt accepts given the same password and salt; with
     * padding, 5 bytes of UTF-8 input become one 16-byte block, which is 24 Base64 characters.
     */
    public static String encryptAesWithSalt(String plaintext, String password, String salt) {
        java.security.Security.addProvider(new com.sun.crypto.provider.SunJCE());

        try {
            byte[] salty = salt.getBytes("UTF-8");

            // PKCS#5 PBKDF2 Password-Based Cryptography Standard
            SecretKeySpec aesKey;
            {   SecretKeyFactory pbkdf2 = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                KeySpec keyspec = new PBEKeySpec(password.toCharArray(), salty, 1234, 128);
                SecretKey tmp = pbkdf2.generateSecret(keyspec);
                byte[] aeskeybytes = tmp.getEncoded();
                aesKey = new SecretKeySpec(aeskeybytes, "AES");
            }

            //Encrypt to AES/ECB/PKCS5Padding
            Cipher aes = Cipher.getInstance("AES");
            aes.init(Cipher.ENCRYPT_MODE, aesKey);
            byte[] encryptedbytes = aes.doFinal(plaintext.getBytes("UTF-8"));
            byte[] encodedBytes = com.Ostermiller.util.Base64.encode(encryptedbytes);
            return new String(encodedBytes, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each call draws a fresh 16-byte salt and 12-byte IV, so encrypting the same bytes twice
     * gives different output. The result is three Base64 fields joined by commas: IV first, salt
     * second, ciphertext last. A reader must split on commas in that order and reuse 10000
     * iterations and a 256-bit key. Errors are logged and give null.
     */
    public static String encryptAesGcm(byte[] byteArray, String password) {
        byte[] salt = randomBytes(128 / 8);
        byte[] iv = randomBytes(96 / 8);

        String saltBase64 = new String(com.Ostermiller.util.Base64.encode(salt));
        String ivBase64 = new String(com.Ostermiller.util.Base64.encode(iv));

        try {
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

            PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            SecretKey secretKey = new SecretKeySpec(secretKeyFactory.generateSecret(pbeKeySpec).getEncoded(), "AES");

            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);
            aes.init(Cipher.ENCRYPT_MODE, secretKey, gcmParameterSpec);
            // GCM appends the 128-bit tag, so n input bytes give n + 16 output bytes.
            byte[] encryptedBytes = aes.doFinal(byteArray);

            String encryptedStringBase64 = new String(com.Ostermiller.util.Base64.encode(encryptedBytes));
            return ivBase64 + "," + saltBase64 + "," + encryptedStringBase64;

        } catch (Exception e) {
            Log.e("DE2E", "Error in encrypting AES-GCM");
        }

        return null;
    }

    private static byte[] randomBytes(int len) {
        byte[] b = new byte[len];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(b);
        return b;
    }



    /**
     * Returns the MD5 digest as 32 lowercase hex characters. It hashes the bytes in the platform
     * default charset, unlike the SHA-256 helpers with a salt parameter, which use UTF-8. If MD5
     * is unavailable it returns the input unchanged.
     */
    public static String md5(final String s) {
        try {
            // Create MD5 Hash
            java.security.MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            java.math.BigInteger  number = new java.math.BigInteger (1, messageDigest);
            // BigInteger drops leading zero digits: a digest starting with byte 0x0f prints 31
            // characters, and the loop restores the leading 0 to reach 32.
            String md5 = number.toString(16);

            while (md5.length() < 32)
                md5 = "0" + md5;

            return md5;
        } catch (java.security.NoSuchAlgorithmException e) {
            Log.e("DE2E"  , "Error encrypting to MD5");
            e.printStackTrace();
            return s;
        }
    }


    /**
     * Encrypts with RSA PKCS#1 v1.5 padding under a public key given as Base64 X.509 bytes, and
     * returns Base64. The padding limits input to the key size in bytes minus 11, for example 245
     * bytes for a 2048-bit key. Larger input lands in the catch and returns null.
     */
    public static String encryptRsa(String plaintext, String base64PublicKey){
        java.security.Security.addProvider(new com.sun.crypto.provider.SunJCE());

        try {
            SecureRandom sr = new SecureRandom();

            Cipher pkcs1 = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            pkcs1.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(com.Ostermiller.util.Base64.decodeToBytes(base64PublicKey))), sr);
            byte[] pkcs1pad = pkcs1.doFinal(plaintext.getBytes("UTF-8"));
            return new String(com.Ostermiller.util.Base64.encode(pkcs1pad), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static String sha256Base64( String str ){
        return sha256Base64Salted(str, null);
    }

    /**
     * The salt is prefixed, so salt "ab" with str "cd" hashes "abcd"; a null salt hashes str
     * alone. On failure it returns the salted input, not null.
     */
    public static String sha256Base64Salted( String str, String salt ){

        if( salt != null ) str = salt + str;

        try{
            MessageDigest md= MessageDigest.getInstance("SHA-256");
            byte[] messageDigest=md.digest( str.getBytes("UTF-8") );
            // A 32-byte digest encodes to 44 Base64 characters.
            String B64= new String(com.Ostermiller.util.Base64.encode(messageDigest), "UTF-8");
            md.reset();
            return B64;

        }catch(Exception e){

            return str;
        }
    }

    public static String sha256Hex( String str ){

        return sha256HexSalted(str, null);
    }

    /**
     * Salts the same way as sha256Base64Salted but returns 64 hex characters; on failure it too
     * returns the salted input.
     */
    public static String sha256HexSalted( String str, String salt ){

        if( salt != null ) str = salt + str;

        try{
            MessageDigest md= MessageDigest.getInstance("SHA-256");
            byte[] messageDigest=md.digest( str.getBytes("UTF-8") );
            String hex= new String( toHexBuffer(messageDigest) );
            md.reset();

            return hex;

        }catch(Exception e){
            return str;
        }
    }

    /**
     * Prefixes the salt from SLEnvironment and hashes the platform-default-charset bytes to 64 hex
     * characters. If SHA-256 were unavailable, digest stays null and the call on it lands in the
     * outer catch, giving null rather than the input.
     */
    public static String sha256TokenSalt(String str) {
        String tokenSalt = SLEnvironment.getInstance().getTokenSalt();
        String result = null;
        str = tokenSalt + str;
        try {
            MessageDigest digest = null;

            try {
                digest = MessageDigest.getInstance("SHA-256");
            }catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            digest.reset();
            result = toHex(digest.digest(str.getBytes()));

        }catch (Exception e){
            result = null;
        }
        return result;
    }
}

/*
 * Keeps values in the "Login" SharedPreferences file, encrypted with AES/GCM under an Android
 * Keystore key held under the alias "MyKey". Each value is saved as two Base64 entries, the
 * ciphertext and the IV that encrypt produced. Each load method decodes both entries and passes
 * them to decrypt. createKey must have run before any save or load, because encrypt and decrypt
 * only look the key up. A failed decryption reaches callers as an empty string.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class SecureStore {
    SharedPreferences prefs;
    /**
     * One editor is reused for every save, and commit writes the IV and ciphertext entries
     * together and synchronously.
     */
    SharedPreferences.Editor editor;
    Context context;

    public SecureStore(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("Login",0);
        this.editor = prefs.edit();
    }

    public void saveGeneratorSecret(String secret) {

        // The UUID is appended before encryption, so the stored plaintext is the secret
        // immediately followed by the decrypted UUID. That concatenation is also what
        // loadGeneratorSecret returns.
        String password = secret + loadUuid();
        String ivGeneratorSecret = "";
        String GeneratorSecret = "";
        byte[] passwordBytes = null;
        try {
            passwordBytes = password.getBytes("UTF-8");
            HashMap<String, byte[]> encryptedPassword = encrypt(passwordBytes);
            // The IV is stored next to the ciphertext because GCM decryption needs the same IV
            // that encryption used.
            ivGeneratorSecret = Base64.encodeToString(encryptedPassword.get("iv"), Base64.DEFAULT);
            GeneratorSecret = Base64.encodeToString(encryptedPassword.get("data"), Base64.DEFAULT);
            editor.putString("ivGeneratorSecret", ivGeneratorSecret);
            editor.putString("GeneratorSecret", GeneratorSecret);
            editor.commit();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    public String loadGeneratorSecret() {
        // Both entries must already be saved: these values go straight to Base64.decode without
        // the null check that loadLinkedPid makes.
        String ivGeneratorSecret = prefs.getString("ivGeneratorSecret", null);
        String GeneratorSecret = prefs.getString("GeneratorSecret", null);
        byte[] decodedIvBytes = Base64.decode(ivGeneratorSecret, Base64.DEFAULT);
        byte[] decodedBytes = Base64.decode(GeneratorSecret, Base64.DEFAULT);
        HashMap<String, byte[]> password= new HashMap<String, byte[]>();
        password.put("iv",decodedIvBytes);
        password.put("data",decodedBytes);
        byte[] eachEncryptedPassword = decrypt(password);
        String generatorSecret = eachEncryptedPassword == null ? "" : new String(eachEncryptedPassword, StandardCharsets.UTF_8);
        return generatorSecret;
    }

    public String loadLinkedPid() {
        String ivLinkedPid = prefs.getString("ivLinkedPid", null);
        String LinkedPid = prefs.getString("linkedPid", null);
        String pid = "";
        // If either entry is absent the pid stays empty, so callers get "" both when nothing was
        // stored and when decryption fails.
        if(ivLinkedPid != null && LinkedPid != null) {
            byte[] decodedIvBytes = Base64.decode(ivLinkedPid, Base64.DEFAULT);
            byte[] decodedBytes = Base64.decode(LinkedPid, Base64.DEFAULT);
            HashMap<String, byte[]> password= new HashMap<String, byte[]>();
            password.put("iv",decodedIvBytes);
            password.put("data",decodedBytes);
            byte[] eachEncryptedPassword = decrypt(password);
            pid = eachEncryptedPassword == null ? "" : new String(eachEncryptedPassword, StandardCharsets.UTF_8);
        }
        return pid;
    }

    public String loadUuid() {
            // The UUID's IV is kept under the plain key "iv", apart from the generator secret's
            // "ivGeneratorSecret".
            String ivUuid = prefs.getString("iv", null);
            String uuid = prefs.getString("uuid", null);
            byte[] decodedIvBytes = Base64.decode(ivUuid, Base64.DEFAULT);
            byte[] decodedBytes = Base64.decode(uuid, Base64.DEFAULT);
            HashMap<String, byte[]> password= new HashMap<String, byte[]>();
            password.put("iv",decodedIvBytes);
            password.put("data",decodedBytes);
            byte[] eachEncryptedPassword = decrypt(password);
            String decryptedUUid = eachEncryptedPassword == null ? "" : new String(eachEncryptedPassword, StandardCharsets.UTF_8);
            return decryptedUUid;
    }

    /**
     * Generating under an alias that already exists replaces the stored key. After that, values
     * encrypted earlier no longer decrypt and load as empty strings. GCM with no padding matches
     * the "AES/GCM/NoPadding" transformation used by encrypt and decrypt.
     */
    public void createKey() {    //Generate the key and store in the Android KeyStore
        try {
            KeyGenerator keyGenerator;
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder("MyKey",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
    }

    public byte[] decrypt(HashMap<String, byte[]> data) {
        byte[] decrypted = null;
        try {
            KeyStore keyStore= KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance has to be loaded, with a null parameter, before its
            // entries can be read.
            keyStore.load(null);
            SecretKey secret = ((KeyStore.SecretKeyEntry) keyStore.getEntry("MyKey", null)).getSecretKey();
            byte[] textToDecrypt = data.get("data");
            byte[] iv = data.get("iv");
            Cipher cipher= Cipher.getInstance("AES/GCM/NoPadding");
            // Decryption uses a 128-bit tag. A changed IV, ciphertext or key fails the tag check
            // in doFinal.
            cipher.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(128, iv));
            decrypted = cipher.doFinal(textToDecrypt);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return decrypted;
    }

    public HashMap<String, byte[]> encrypt(byte[] text) {
        KeyStore keyStore;
        byte[] encodedBytes = null;
        HashMap<String, byte[]> map = new HashMap<String, byte[]>();
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey secret = ((KeyStore.SecretKeyEntry) keyStore.getEntry("MyKey", null)).getSecretKey();
            Cipher cipher;
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the Keystore cipher generates a fresh one on init. getIV reads
            // it back so it can be stored with the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, secret);
            byte[] iv =  cipher.getIV();

            encodedBytes = cipher.doFinal(text);
            map.put("iv",iv);
            map.put("data",encodedBytes);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // On any failure the map comes back empty, holding neither "iv" nor "data".
        return map;
    }

}

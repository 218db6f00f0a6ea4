package app.auth.token;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes the token that the news widget page takes as its "token" query value. The token is the
 * identifier and the timestamp joined by "|", encrypted with AES (ECB, PKCS5 padding) under the
 * first 16 bytes of the SHA-256 of the widget key, and Base64 encoded without line breaks. It can
 * hold "+" and "/", so the caller URL-encodes it.
 */
public class TokenGenerator {
    private static TokenGenerator instance = null;
    private static final String WIDGET_KEY = "NewsWidgetKey";

    private TokenGenerator() {}

    public static synchronized TokenGenerator getInstance() {
        if (null == instance) {
            instance = new TokenGenerator();
        }
        return instance;
    }

    /**
     * Returns null when there is no identifier or the encryption fails; the caller then leaves the
     * widget unloaded. For example "P123" at "20240101093000" encrypts "P123|20240101093000".
     */
    public String generateToken(String counterIdentifier, String minuteOfDay) {
        if (counterIdentifier == null || counterIdentifier.length() == 0) {
            return null;
        }
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(WIDGET_KEY.getBytes("UTF-8")), 16);
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] encrypted = aes.doFinal((counterIdentifier + "|" + minuteOfDay).getBytes("UTF-8"));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}

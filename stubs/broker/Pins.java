// Part of the stand-in broker server (BrokerServer): the PIN encryption it offers the app and the check of the PINs
// a request carries. Two schemes: the OBM E2EE (CD, PK, RN, HA, SID; the app sends E2E_PWD, RSAES-OAEP under PK) and
// the dE2E envelope (dE2EPK, dE2EPP, dE2ECD; the app sends pdata, RSA over an AES-GCM box of the PIN's SHA-256).
// A user whose e2ee column names a scheme is let in only by the PIN that scheme carries; others by the typed one.
package broker;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

final class Pins {
    private static final Map<State, Pins> PINS = new ConcurrentHashMap<>();
    /** How many handed-out challenges are kept; the oldest go first. */
    private static final int CHALLENGES = 500;

    private final State state;
    /** The OBM challenges handed out (RN by SID); each is good for one request. */
    private final Map<String, String> challenges = new LinkedHashMap<String, String>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > CHALLENGES;
        }
    };
    /** The dE2E pass phrase (dE2EPP) the app derives its AES keys from. */
    private final String passPhrase;

    private Pins(State state) {
        this.state = state;
        this.passPhrase = state.newId();
    }

    static Pins of(State state) {
        return PINS.computeIfAbsent(state, Pins::new);
    }

    /**
     * The OBM fields: CD (e2ee_cd, the date after which the app sends the PIN only encrypted; until then typed as well),
     * PK (hex modulus,exponent of the server's RSA key), HA (e2ee_hash), and a new challenge RN under a new SID.
     */
    Map<String, Object> obmFields() {
        RSAPublicKey key = (RSAPublicKey) state.rsa.getPublic();
        String sid = state.newId();
        String challenge = state.newId();
        synchronized (challenges) {
            challenges.put(sid, challenge);
        }
        return Json.obj("CD", state.setting("e2ee_cd"), "PK", key.getModulus().toString(16) + "," + key.getPublicExponent().toString(16),
                "RN", challenge, "HA", state.setting("e2ee_hash", "SHA256"), "SID", sid);
    }

    /** The dE2E fields: the RSA key (X.509, Base64), the pass phrase, and dE2ECD (de2e_only: the PIN only encrypted). */
    Map<String, Object> de2eFields() {
        return Json.obj("dE2EPK", Base64.getEncoder().encodeToString(state.rsa.getPublic().getEncoded()),
                "dE2EPP", passPhrase, "dE2ECD", Boolean.parseBoolean(state.setting("de2e_only", "false")));
    }

    /** Whether the request carries the user's PIN: E2E_PWD or pdata for a user with a scheme, else the typed plainKey. */
    boolean loginPinOk(Map<String, String> user, Request request, String plainKey) {
        String scheme = user.getOrDefault("e2ee", "");
        if (scheme.equals("obm")) {
            List<List<String>> blocks = obm(request, 1);
            return blocks != null && blocks.get(0).size() == 1 && blocks.get(0).get(0).equals(user.get("password"));
        }
        if (scheme.equals("de2e")) {
            String hash = envelope(request.param("pdata"));
            return hash != null && hash.equals(sha256Hex(user.get("password")));
        }
        return user.get("password").equals(request.param(plainKey));
    }

    /**
     * Whether a request sent after SLMT_GetE2EData_3 carries the user's PIN: that reply gives keys to an OBM user only,
     * so E2E_PWD for an OBM user, else the typed plainKey.
     */
    boolean pinOk(Map<String, String> user, Request request, String plainKey) {
        return user.getOrDefault("e2ee", "").equals("obm") ? loginPinOk(user, request, plainKey)
                : user.get("password").equals(request.param(plainKey));
    }

    /**
     * The old and the new PIN of a change of password: from E2E_PWD (the old PIN in login form, then old and new) for
     * an OBM user, else the typed opin and npin; null when E2E_PWD cannot be read or its two old PINs differ.
     */
    String[] changedPins(Map<String, String> user, Request request) {
        if (!user.getOrDefault("e2ee", "").equals("obm")) {
            return new String[]{request.param("opin"), request.param("npin")};
        }
        List<List<String>> blocks = obm(request, 2);
        if (blocks == null || blocks.get(0).size() != 1 || blocks.get(1).size() != 2
                || !blocks.get(0).get(0).equals(blocks.get(1).get(0))) {
            return null;
        }
        return new String[]{blocks.get(1).get(0), blocks.get(1).get(1)};
    }

    /**
     * E2E_PWD = SID,P:C[,P:C...] for the challenge of E2E_SID (used up here): each block C is RSAES-OAEP with label P
     * (hex), hash and MGF1 hash HA; its message is length-prefixed UTF-8 fields, the challenge first. The fields after
     * the challenge, a list a block; null when the SID is unknown, a block does not open or names another challenge.
     */
    private List<List<String>> obm(Request request, int count) {
        String sid = request.param("E2E_SID");
        String challenge;
        synchronized (challenges) {
            challenge = challenges.remove(sid);
        }
        String[] parts = request.param("E2E_PWD").split(",");
        if (challenge == null || parts.length != count + 1 || !parts[0].equals(sid)) {
            return null;
        }
        String hash = hashName(state.setting("e2ee_hash", "SHA256"));
        List<List<String>> blocks = new ArrayList<>();
        try {
            for (int i = 1; i <= count; i++) {
                String[] block = parts[i].split(":");
                Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
                rsa.init(Cipher.DECRYPT_MODE, state.rsa.getPrivate(), new OAEPParameterSpec(hash, "MGF1",
                        new MGF1ParameterSpec(hash), new PSource.PSpecified(bytes(block[0]))));
                byte[] message = rsa.doFinal(bytes(block[1]));
                List<String> fields = new ArrayList<>();
                for (int at = 0; at < message.length; at += 1 + (message[at] & 0xFF)) {
                    fields.add(new String(message, at + 1, message[at] & 0xFF, StandardCharsets.UTF_8));
                }
                if (fields.isEmpty() || !fields.get(0).equals(challenge)) {
                    return null;
                }
                fields.remove(0);
                blocks.add(fields);
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
        return blocks;
    }

    /**
     * Opens a dE2E envelope: Base64 RSA/PKCS1 over "iv,salt,box" (each Base64), box = AES-256-GCM (128-bit tag) under
     * PBKDF2WithHmacSHA1(dE2EPP, salt, 10000, 256); its text (the PIN's SHA-256 in hex), or null.
     */
    private String envelope(String pdata) {
        try {
            Base64.Decoder base64 = Base64.getMimeDecoder();
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, state.rsa.getPrivate());
            String[] parts = new String(rsa.doFinal(base64.decode(pdata)), StandardCharsets.UTF_8).split(",");
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(
                    passPhrase.toCharArray(), base64.decode(parts[1]), 10000, 256)).getEncoded();
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, base64.decode(parts[0])));
            return new String(aes.doFinal(base64.decode(parts[2])), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    /** The JDK name of the HA value (SHA1, SHA224, SHA256, SHA384; anything else is SHA-512, as the app reads it). */
    private static String hashName(String ha) {
        switch (ha) {
            case "SHA1":
                return "SHA-1";
            case "SHA224":
                return "SHA-224";
            case "SHA256":
                return "SHA-256";
            case "SHA384":
                return "SHA-384";
            default:
                return "SHA-512";
        }
    }

    static String sha256Hex(String text) {
        try {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}

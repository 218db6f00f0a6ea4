/*
 * Turns a user PIN, or an old and new PIN pair, into a map of request fields, optionally wrapping
 * a hashed form of each PIN in two layers of encryption. Each builder reads three optional
 * settings from the supplied JSON object, hashes the PIN (mixing in a salt-derived value when a
 * salt is given), and then ends in one of three shapes: encrypted fields only, plain PIN plus
 * encrypted fields, or plain PIN with empty encrypted fields. The two plain variants forward to
 * their salted counterparts with a null salt. A null return means requested or attempted
 * encryption could not be produced.
 */
package app.core;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.security.CryptoUtils;

/**
 * Holds no fields; every method is static and depends only on its arguments and on CryptoUtils, so
 * calls need no set-up order.
 */
public class E2EPayloads {


    /**
     * Returns a map with the keys sourcePinKey and pdata. Example: with dE2ECD true and both key
     * strings present it is {sourcePinKey: "", pdata: encrypted}; with dE2ECD false or absent and
     * both present it is {sourcePinKey: pin, pdata: encrypted}; with either key string missing and
     * dE2ECD not true it is {sourcePinKey: pin, pdata: ""}.
     */
    public static HashMap<String, String> buildEncryptedPayload(String pin, String salt, String sourcePinKey, JSONObject e2eData) {
        // Empty strings stand for an absent setting, so the later length() == 0 checks treat a
        // missing key and an empty JSON string alike.
        String aesKey = "";
        String rsaPublicKey = "";
        boolean shouldEncrypt = false;
        String resultPdata = "";
        HashMap<String, String> resultMap = new HashMap<String, String>();
        // A JSONException is only logged: settings read before the failing one keep their values
        // and the rest stay at their defaults, e.g. if dE2ECD is not a boolean then dE2EPK is
        // never read and rsaPublicKey stays empty.
        try {
            // Checking has and isNull together skips both an absent key and an explicit JSON null,
            // leaving the default in place.
            if (e2eData.has("dE2EPP") && !e2eData.isNull("dE2EPP")) {
                aesKey = e2eData.getString("dE2EPP");
            }
            if (e2eData.has("dE2ECD") && !e2eData.isNull("dE2ECD")) {
                shouldEncrypt = e2eData.getBoolean("dE2ECD");
            }
            if (e2eData.has("dE2EPK") && !e2eData.isNull("dE2EPK")) {
                rsaPublicKey = e2eData.getString("dE2EPK");
            }
        } catch (JSONException e) {
            Log.e("SLDE2EManager", "Error parsing E2E params");
        }
        String hashedPin;
        // With a salt, sha256Hex of the PIN is combined with CryptoUtils.md5 of the salt through
        // sha256HexSalted; with a null salt, as from buildPlainPayload, only sha256Hex(pin) is
        // used.
        if (salt != null) {
            String saltHash = CryptoUtils.md5(salt);
            hashedPin = CryptoUtils.sha256HexSalted(CryptoUtils.sha256Hex(pin), saltHash);
        } else {
            hashedPin = CryptoUtils.sha256Hex(pin);
        }
        // When encryption is demanded but either key string is empty the result is null rather
        // than a map, so callers must handle null.
        if (shouldEncrypt && (aesKey.length() == 0 || rsaPublicKey.length() == 0)) {
            return null;
        }
        // When dE2ECD is set, the plain PIN is withheld and only the encrypted form is sent.
        if (shouldEncrypt) {
            if (aesKey.length() == 0 || rsaPublicKey.length() == 0) return null;
            try {
                // The hashed PIN's UTF-8 bytes go through encryptAesGcm with aesKey first, and
                // that string result is then the input to encryptRsa with rsaPublicKey; the RSA
                // step never sees the raw PIN.
                String aesPin = CryptoUtils.encryptAesGcm(hashedPin.getBytes("UTF-8"), aesKey);
                String rsaPin = CryptoUtils.encryptRsa(aesPin, rsaPublicKey);
                // The PIN key is still present, but empty, so the map has the same two keys as on
                // the plain path.
                resultMap.put(sourcePinKey, "");
                resultMap.put("pdata", rsaPin);
                return resultMap;
            } catch (Exception e) {
                return null;
            }
        }
        // Without the flag, encryption is attempted only when both key strings are non-empty;
        // otherwise resultPdata stays an empty string and no crypto call is made.
        if (aesKey.length() > 0 && rsaPublicKey.length() > 0) {
            try {
                String aesPin = CryptoUtils.encryptAesGcm(hashedPin.getBytes("UTF-8"), aesKey);
                resultPdata = CryptoUtils.encryptRsa(aesPin, rsaPublicKey);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        // On this path the raw pin argument, not its hash, is stored under sourcePinKey next to
        // pdata.
        resultMap.put(sourcePinKey, pin);
        resultMap.put("pdata", resultPdata);
        return resultMap;
    }


    /**
     * Same as buildEncryptedPayload with a null salt, so the PIN is hashed by sha256Hex alone
     * before any encryption.
     */
    public static HashMap<String, String> buildPlainPayload(String pin, String sourcePinKey, JSONObject e2eData) {
        return buildEncryptedPayload(pin, null, sourcePinKey, e2eData);
    }


    /**
     * PIN-change counterpart of buildEncryptedPayload with the keys opin, npin, ode2epwd and
     * nde2epwd; both PINs are hashed with the same salt-derived value and encrypted separately,
     * and the flag and key rules match the single-PIN builder.
     */
    public static HashMap<String, String> buildPinChangePayload(String oldPin, String newPin, String salt, JSONObject e2eData) {
        String aesKey = "";
        String rsaPublicKey = "";
        boolean shouldEncrypt = false;
        String oldPdata = "";
        String newPdata = "";
        HashMap<String, String> resultMap = new HashMap<String, String>();
        try {
            if (e2eData.has("dE2EPP") && !e2eData.isNull("dE2EPP")) {
                aesKey = e2eData.getString("dE2EPP");
            }
            if (e2eData.has("dE2ECD") && !e2eData.isNull("dE2ECD")) {
                shouldEncrypt = e2eData.getBoolean("dE2ECD");
            }
            if (e2eData.has("dE2EPK") && !e2eData.isNull("dE2EPK")) {
                rsaPublicKey = e2eData.getString("dE2EPK");
            }
        } catch (JSONException e) {
            Log.e("SLDE2EManager", "Error parsing E2E params");
        }
        String saltedOldPin;
        String saltedNewPin;
        if (salt != null) {
            String saltHash = CryptoUtils.md5(salt);
            saltedOldPin = CryptoUtils.sha256HexSalted(CryptoUtils.sha256Hex(oldPin), saltHash);
            saltedNewPin = CryptoUtils.sha256HexSalted(CryptoUtils.sha256Hex(newPin), saltHash);
        } else {
            saltedOldPin = CryptoUtils.sha256Hex(oldPin);
            saltedNewPin = CryptoUtils.sha256Hex(newPin);
        }
        if (shouldEncrypt) {
            if (aesKey.length() == 0 || rsaPublicKey.length() == 0) return null;
            try {
                String aesOldPin = CryptoUtils.encryptRsa(CryptoUtils.encryptAesGcm(saltedOldPin.getBytes("UTF-8"), aesKey), rsaPublicKey);
                String aesNewPin = CryptoUtils.encryptRsa(CryptoUtils.encryptAesGcm(saltedNewPin.getBytes("UTF-8"), aesKey), rsaPublicKey);
                // Encrypt-only mode blanks both plain PIN fields and carries only the two
                // encrypted values.
                resultMap.put("opin", "");
                resultMap.put("npin", "");
                resultMap.put("ode2epwd", aesOldPin);
                resultMap.put("nde2epwd", aesNewPin);
                return resultMap;
            } catch (Exception e) {
                return null;
            }
        }
        if (aesKey.length() > 0 && rsaPublicKey.length() > 0) {
            try {
                // If the old PIN encrypts but the new one throws, the already computed oldPdata is
                // discarded because the whole call returns null.
                oldPdata = CryptoUtils.encryptRsa(CryptoUtils.encryptAesGcm(saltedOldPin.getBytes("UTF-8"), aesKey), rsaPublicKey);
                newPdata = CryptoUtils.encryptRsa(CryptoUtils.encryptAesGcm(saltedNewPin.getBytes("UTF-8"), aesKey), rsaPublicKey);
            } catch (Exception e) {
                return null;
            }
        }
        resultMap.put("opin", oldPin);
        resultMap.put("npin", newPin);
        resultMap.put("ode2epwd", oldPdata);
        resultMap.put("nde2epwd", newPdata);
        return resultMap;
    }


    /**
     * Forwards with a null salt, so both PINs are hashed with sha256Hex alone.
     */
    public static HashMap<String, String> buildPlainPinChangePayload(String oldPin, String newPin, JSONObject e2eData) {
        return buildPinChangePayload(oldPin, newPin, null, e2eData);
    }
}

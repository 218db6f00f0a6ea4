// Part of the stand-in broker server (BrokerServer): touch ID registration and the token envelope (hdnToken, hdnAES,
// hdnSLT) that touch ID requests carry.
package broker;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class TouchIdHandlers {
    private final State state;

    TouchIdHandlers(State state) {
        this.state = state;
    }

    /**
     * The token of the envelope TouchIdManager.encryptParams builds: hdnAES and hdnSLT are an AES password and a salt
     * RSA/PKCS1-encrypted to pK, hdnToken the token AES/ECB/PKCS5-encrypted under PBKDF2-SHA1(password, salt, 1234,
     * 128), all Base64 (MIME: the app's encoder may break lines). Null when the request has none or it does not open.
     */
    static String token(State state, Request request) {
        if (request.param("hdnToken").isEmpty()) {
            return null;
        }
        try {
            Base64.Decoder base64 = Base64.getMimeDecoder();
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, state.rsa.getPrivate());
            String password = new String(rsa.doFinal(base64.decode(request.param("hdnAES"))), StandardCharsets.UTF_8);
            String salt = new String(rsa.doFinal(base64.decode(request.param("hdnSLT"))), StandardCharsets.UTF_8);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(
                    password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 1234, 128)).getEncoded();
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return new String(aes.doFinal(base64.decode(request.param("hdnToken"))), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * TC_TouchID: the touch ID terms page, one paragraph a sentence of the touchid_terms setting; its checkTC() gives
     * the acceptance the app's terms view reads when Accept is tapped (RESULT 0: accepted).
     */
    String terms(Request request) {
        StringBuilder html = new StringBuilder("<html><head><script>function checkTC() { return '{\"RESULT\":\"0\"}'; }</script>"
                + "</head><body><h3>Fingerprint log-in</h3>");
        for (String sentence : state.setting("touchid_terms").split("(?<=\\.) ")) {
            html.append("<p>").append(sentence).append("</p>");
        }
        return html.append("</body></html>").toString();
    }

    /** SLMT_TouchIDGetE2EData_3: the key the app encrypts a touch ID request to (pK, X.509, Base64). */
    String e2eData(Request request) {
        return Json.write(Json.obj("pK", Base64.getEncoder().encodeToString(state.rsa.getPublic().getEncoded())));
    }

    /**
     * SLMT_TouchIDReg_3: mode=R registers the envelope's token for the session's user; a user with a token registered
     * on another device gets E_TOUCHID_REG_DUP unless act=Y, which replaces it. mode=U forgets the token
     * (E_TOUCHID_NOTFOUND when the user has it not registered). The rc values are message keys the app translates.
     */
    String register(Request request) {
        String user = request.session.user.get("id");
        String token = token(state, request);
        if (request.param("mode").equals("U")) {
            if (token == null || !user.equals(state.touchIds.get(token))) {
                return Json.write(Json.obj("errCode", "E_TOUCHID_NOTFOUND", "errMsg", "Touch ID is not registered for this device."));
            }
            state.touchIds.remove(token);
            return Json.write(Json.obj("rc", "<E_TOUCHID_UNREG_DONE>"));
        }
        if (token == null || token.isEmpty()) {
            return Json.write(Json.obj("rc", "<E_TOUCHID_REG_FAILED>"));
        }
        List<String> others = new ArrayList<>();
        for (Map.Entry<String, String> registered : state.touchIds.entrySet()) {
            if (registered.getValue().equals(user) && !registered.getKey().equals(token)) {
                others.add(registered.getKey());
            }
        }
        if (!others.isEmpty() && !request.param("act").equals("Y")) {
            return Json.write(Json.obj("rc", "<E_TOUCHID_REG_DUP>"));
        }
        state.touchIds.keySet().removeAll(others);
        state.touchIds.put(token, user);
        return Json.write(Json.obj("rc", "<E_TOUCHID_REG_DONE>"));
    }
}

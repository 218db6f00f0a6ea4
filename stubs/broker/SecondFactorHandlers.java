// Part of the stand-in broker server (BrokerServer): the second factor after the password: the login OTP (2FA), the
// device check (D2FA), secure-token device linking and the digital token's codes.
package broker;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class SecondFactorHandlers {
    private static final String BASE64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private final State state;
    private final LoginHandlers login;

    SecondFactorHandlers(State state, LoginHandlers login) {
        this.state = state;
        this.login = login;
    }

    /**
     * SLMT_2FAOtpAuthentication_3: mode=S sends the session's user a new login OTP by SMS (errCode SMSSUCCESS).
     * Otherwise textOTP (as typed) is checked against the code sent and the digital token of the user's linked
     * devices; a right one gets errCode 0000 followed by the login rows, which the app parses again.
     */
    String twoFaOtp(Request request) throws GeneralSecurityException {
        Map<String, String> user = request.session.user;
        if (request.param("mode").equals("S")) {
            state.sendOtp(user, "S");
            return new Tags("P").add("errCode", "SMSSUCCESS").add("MSG", "WS_2FA_SMSSUCCESS").toString();
        }
        String entered = request.param("textOTP");
        if (!entered.isEmpty() && (tokenCodes(user.get("pid")).contains(entered) || state.useOtp(user.get("pid"), entered::equals))) {
            return login.loginRows(new Tags("P").add("errCode", "0000").add("login", user.get("login")), user, request).toString();
        }
        return new Tags("P").add("errCode", "2FA_OTP_INVALID").add("MSG", "The one-time password is wrong or has expired.").toString();
    }

    /**
     * DIMT_SendOTP: sends the session's user a code by the channel in token (E e-mail, S SMS; without one, the
     * user's D2FA mode) and answers the wait (s) before another may be asked for.
     */
    String sendOtp(Request request) {
        Map<String, String> user = request.session.user;
        Map<String, String> contact = state.row("second_factor", "user", user.get("id"));
        if (contact == null) {
            return Json.write(Json.obj("errCode", "D2FA_NO_OPTION", "errMsg", "No mobile number or e-mail address is on record."));
        }
        String channel = request.param("token");
        if (!channel.equals("E") && !channel.equals("S")) {
            channel = contact.get("d2fa_mode").equals("E") ? "E" : "S";
        }
        state.sendOtp(user, channel);
        return Json.write(Json.obj("waitTime", state.setting("d2FAOTPWaitTime"),
                "msg", "A one-time password has been sent to " + contact.get(channel.equals("E") ? "email" : "mobile") + "."));
    }

    /**
     * DIMT_D2FAVerifyOTP: otp is sha256hex(tokenSalt + code); isDigToken=Y checks it against the digital token of the
     * user's linked devices, else against the code sent. errCode 0 lets the login go on.
     */
    String verifyD2fa(Request request) throws GeneralSecurityException {
        String pid = request.session.user.get("pid");
        String otp = request.param("otp");
        boolean right = false;
        if (request.param("isDigToken").equals("Y")) {
            for (String code : tokenCodes(pid)) {
                right |= hashed(code).equalsIgnoreCase(otp);
            }
        } else {
            right = state.useOtp(pid, code -> hashed(code).equalsIgnoreCase(otp));
        }
        return right ? Json.write(Json.obj("errCode", "0", "msg", "Verified."))
                : Json.write(Json.obj("errCode", "D2FA_OTP_INVALID", "msg", "The one-time password is wrong or has expired."));
    }

    /** DIMT_D2FAGetChannel: where codes can be sent (rc 0 and the user's mobile and e-mail, "" for none). */
    String channels(Request request) {
        Map<String, String> contact = state.row("second_factor", "user", request.session.user.get("id"));
        List<Object> data = new ArrayList<>();
        data.add(Json.obj("email", contact == null ? "" : contact.get("email"), "mobile", contact == null ? "" : contact.get("mobile")));
        return Json.write(Json.obj("rc", "0", "data", data));
    }

    /** DIMT_D2FACheckCurrentToken: the device last linked for the user id (tokenid), none when no device is. */
    String checkToken(Request request) {
        Map<String, String> user = state.row("users", "id", request.param("userid"));
        List<String> devices = user == null ? null : state.linkedDevices.get(user.get("pid"));
        List<Object> data = new ArrayList<>();
        data.add(devices == null || devices.isEmpty() ? Json.obj() : Json.obj("tokenid", devices.get(devices.size() - 1)));
        return Json.write(Json.obj("data", data));
    }

    /**
     * DIMT_LinkSecureDevice: after checking otp against the code sent, links extDeviceId to the session's user
     * (peopleId); takeover=1 links newExtDeviceId in place of the devices linked before. rc 0 means linked.
     */
    String linkDevice(Request request) {
        String pid = request.session.user.get("pid");
        boolean takeover = request.param("takeover").equals("1");
        String device = request.param(takeover ? "newExtDeviceId" : "extDeviceId");
        if (!pid.equalsIgnoreCase(request.param("peopleId")) || device.isEmpty()) {
            return Json.write(Json.obj("rc", "D2FA_LINK_FAILED", "msg", "This device cannot be linked to this user."));
        }
        String otp = request.param("otp");
        if (!state.useOtp(pid, code -> hashed(code).equalsIgnoreCase(otp))) {
            return Json.write(Json.obj("rc", "D2FA_OTP_INVALID", "msg", "The one-time password is wrong or has expired."));
        }
        List<String> devices = state.linkedDevices.computeIfAbsent(pid, key -> new CopyOnWriteArrayList<>());
        if (takeover) {
            devices.clear();
        }
        if (!devices.contains(device)) {
            devices.add(device);
        }
        return Json.write(Json.obj("rc", "0", "msg", "This device is now linked."));
    }

    /** An OTP as the app sends it: sha256hex(tokenSalt + code). */
    private String hashed(String code) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((state.tokenSalt + code).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The digital token's codes of the previous, current and next 30 s step for every device linked to pid. */
    private List<String> tokenCodes(String pid) throws GeneralSecurityException {
        List<String> codes = new ArrayList<>();
        long step = System.currentTimeMillis() / 1000 / 30;
        for (String device : state.linkedDevices.getOrDefault(pid, new ArrayList<>())) {
            for (long counter = step - 1; counter <= step + 1; counter++) {
                codes.add(tokenCode(pid, device, counter));
            }
        }
        return codes;
    }

    /**
     * One code of the digital token as the app's OtpGenerator makes it: six digits of HMAC-SHA256 over the step
     * counter (dynamic truncation), keyed with pid + device id padded with "A" by the pid's length, Base64-decoded
     * the way the app's decoder does it (characters outside the alphabet skipped, a last lone character dropped).
     */
    static String tokenCode(String pid, String device, long counter) throws GeneralSecurityException {
        StringBuilder secret = new StringBuilder();
        for (char c : (pid + device + "AAA".substring(0, (4 - pid.length() % 4) % 4)).toCharArray()) {
            if (BASE64_ALPHABET.indexOf(c) >= 0) {
                secret.append(c);
            }
        }
        int rest = secret.length() % 4;
        if (rest == 1) {
            secret.setLength(secret.length() - 1);
        } else if (rest > 1) {
            secret.append("==", 0, 4 - rest);
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(secret.toString()), "HmacSHA256"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        int offset = hash[hash.length - 1] & 0xF;
        return String.format("%06d", (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF) % 1000000);
    }
}

// Part of the stand-in broker server (BrokerServer): the mailbox, alert preferences and the unread count, push
// device registration (tokens in the app's hdn* envelope), and the settings requests: change password, change login
// id and the default language.
package broker;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class MailHandlers {
    private final State state;
    private final Book book;

    MailHandlers(State state) {
        this.state = state;
        this.book = Book.of(state);
        for (Map<String, String> row : state.rows("push_devices")) {
            Map<String, String> user = state.row("users", "id", row.get("user"));
            book.devices.computeIfAbsent(user.get("pid"), key -> new LinkedHashMap<>())
                    .put(row.get("token"), new String[]{row.get("token"), row.get("name"), row.get("model")});
        }
    }

    /**
     * The login rows of push notifications: what the app does with a message for another user before and after login
     * (notif_mismatch_pre_login / _post_login: 1 warns, 2 offers to log out, 3 logs out), and the user's push devices:
     * DeviceInfoSLT (the salt, Base64) and DeviceInfo, a JSON array
     * of {"Token ID i": {token_id, device_model, contact_type G, device_name (Base64)}} with each token AES-encrypted
     * (PBKDF2 of the key the app and the broker share, the app's Credentials and SecondaryCredentials keyF joined and
     * read as Base64, as the app's Ostermiller decoder reads it: other characters skipped, the bytes as UTF-8).
     */
    static void pushRows(State state, Book book, Map<String, String> user, Tags reply) {
        reply.add("notif_mismatch_pre_login", state.setting("notif_mismatch_pre_login"))
                .add("notif_mismatch_post_login", state.setting("notif_mismatch_post_login"));
        Map<String, String[]> devices = book.devices.get(user.get("pid"));
        if (devices == null || devices.isEmpty()) {
            return;
        }
        String salt = Long.toHexString(Double.doubleToLongBits(Math.random()));
        String shared = "4WmM$y$k9l4LdQaG" + "nSOeUEwZdEbj40kP";
        StringBuilder base64 = new StringBuilder(shared.replaceAll("[^A-Za-z0-9+/]", ""));
        while (base64.length() % 4 != 0) {
            base64.append('=');
        }
        String password = new String(Base64.getDecoder().decode(base64.toString()), StandardCharsets.UTF_8);
        List<Object> rows = new ArrayList<>();
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(
                    password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 1234, 128)).getEncoded();
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            synchronized (devices) {
                for (String[] device : devices.values()) {
                    String token = Base64.getEncoder().encodeToString(aes.doFinal(device[0].getBytes(StandardCharsets.UTF_8)));
                    rows.add(Json.obj("Token ID " + rows.size(), Json.obj("token_id", token, "device_model", device[2],
                            "contact_type", "G", "device_name",
                            Base64.getEncoder().encodeToString(device[1].getBytes(StandardCharsets.UTF_8)))));
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        reply.add("DeviceInfoSLT", Base64.getEncoder().encodeToString(salt.getBytes(StandardCharsets.UTF_8)))
                .add("DeviceInfo", Json.write(rows));
    }

    private List<Map<String, String>> mails(Map<String, String> user) {
        return state.rows("mail", "user", user.get("id"));
    }

    /**
     * SLMT_MailBox: type=query (start, end) -> the user's mails, newest first, status 1 unread / 3 read; type=upd
     * (msgID) marks one read; type=delete (msgID) deletes it.
     */
    String mailBox(Request request) {
        Map<String, String> user = request.session.user;
        // Orders that filled by now have mailed the user.
        book.match();
        List<Map<String, String>> all = state.rows("mail");
        synchronized (all) {
            switch (request.param("type")) {
                case "upd":
                case "delete":
                    for (Iterator<Map<String, String>> rows = all.iterator(); rows.hasNext(); ) {
                        Map<String, String> mail = rows.next();
                        if (mail.get("user").equalsIgnoreCase(user.get("id")) && mail.get("id").equals(request.param("msgID"))) {
                            if (request.param("type").equals("upd")) {
                                mail.put("status", "R");
                            } else {
                                rows.remove();
                            }
                            return Json.write(Json.obj("rc", "0"));
                        }
                    }
                    return Json.write(Json.obj("errCode", "MAIL_NOT_FOUND", "errMsg", "The message was not found."));
                default:
                    List<Map<String, String>> mails = mails(user);
                    mails.sort((a, b) -> b.get("date").compareTo(a.get("date")));
                    int start = Math.max(request.intParam("start"), 1);
                    int end = request.intParam("end") < start ? start + 19 : request.intParam("end");
                    SimpleDateFormat seed = new SimpleDateFormat("yyyyMMddHHmmss");
                    SimpleDateFormat shown = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    List<Object> data = new ArrayList<>();
                    for (int i = start - 1; i < mails.size() && i < end; i++) {
                        Map<String, String> mail = mails.get(i);
                        String date;
                        try {
                            date = shown.format(seed.parse(mail.get("date")));
                        } catch (ParseException e) {
                            date = mail.get("date");
                        }
                        data.add(Json.obj("subject", mail.get("subject"), "id", mail.get("id"),
                                "status", mail.get("status").equals("U") ? "1" : "3", "last_amend_date", date,
                                "msg_body", mail.get("body"), "link", "", "type", "1"));
                    }
                    return Json.write(Json.obj("total", String.valueOf(mails.size()), "data", data));
            }
        }
    }

    /** SLMT_GetUnreadAlertCount: the number of unread mails. */
    String unreadCount(Request request) {
        int unread = 0;
        synchronized (state.rows("mail")) {
            for (Map<String, String> mail : mails(request.session.user)) {
                if (mail.get("status").equals("U")) {
                    unread++;
                }
            }
        }
        return Json.write(Json.obj("data", String.valueOf(unread)));
    }

    /** DIMT_AlertPreference_3 (channel G, alert_type, status Y/N): switches one alert type on or off. */
    String alertPreference(Request request) {
        if (state.row("alert_types", "type", request.param("alert_type")) == null) {
            return Json.write(Json.obj("errCode", "ALERT_TYPE_INVALID", "errMsg", "Unknown alert type "
                    + request.param("alert_type") + "."));
        }
        book.preferences(request.session.user.get("pid")).put(request.param("alert_type"),
                request.param("status").equalsIgnoreCase("Y") ? "Y" : "N");
        return Json.write(Json.obj("rc", "0", "alert_type", request.param("alert_type"), "status", request.param("status")));
    }

    /**
     * The hdnToken* fields of the app's envelope (PushNotifManager.buildTokenParams): hdnAES and hdnSLT are the AES
     * password and salt (Base64 text) RSA-encrypted with the pre-login key pK; each token is AES/ECB/PKCS5 under
     * PBKDF2-SHA1(password, salt, 1234, 128).
     */
    private List<String> tokens(Request request) throws GeneralSecurityException {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, state.rsa.getPrivate());
        String password = new String(rsa.doFinal(Base64.getMimeDecoder().decode(request.param("hdnAES"))), StandardCharsets.UTF_8);
        String salt = new String(rsa.doFinal(Base64.getMimeDecoder().decode(request.param("hdnSLT"))), StandardCharsets.UTF_8);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password.toCharArray(),
                salt.getBytes(StandardCharsets.UTF_8), 1234, 128)).getEncoded();
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        List<String> tokens = new ArrayList<>();
        for (String field : new String[]{"hdnToken", "hdnToken1", "hdnToken2"}) {
            if (!request.param(field).isEmpty()) {
                tokens.add(new String(aes.doFinal(Base64.getMimeDecoder().decode(request.param(field))), StandardCharsets.UTF_8));
            }
        }
        return tokens;
    }

    /**
     * SLMT_PushNotifReg_3: mode REG (token, dn Base64 device name, dt type) registers this device, UNR removes a
     * device by its token, UPD (n=2) replaces token 1 by token 2 (done too when token 2 is registered already). The reply carries the result code the app checks
     * and the user's alert preferences (as a JSON string).
     */
    String pushRegistration(Request request) {
        String pid = request.session.user.get("pid");
        List<String> tokens;
        try {
            tokens = tokens(request);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return Json.write(Json.obj("rc", "<E_PUSHNOTIF_REG_FAILED>", "msg", "The device token could not be read."));
        }
        if (tokens.isEmpty() || tokens.get(0).isEmpty()) {
            return Json.write(Json.obj("rc", "<E_PUSHNOTIF_REG_FAILED>", "msg", "No device token."));
        }
        Map<String, String[]> devices = book.devices.computeIfAbsent(pid, key -> new LinkedHashMap<>());
        String rc;
        synchronized (devices) {
            switch (request.param("mode")) {
                case "REG":
                    String name = new String(Base64.getMimeDecoder().decode(request.param("dn")), StandardCharsets.UTF_8);
                    devices.put(tokens.get(0), new String[]{tokens.get(0), name, request.param("dt")});
                    rc = "<E_PUSHNOTIF_REG_DONE>";
                    break;
                case "UNR":
                    rc = devices.remove(tokens.get(0)) != null ? "<E_PUSHNOTIF_UNREG_DONE>" : "<E_PUSHNOTIF_REG_NOTFOUND>";
                    break;
                case "UPD":
                    String[] device = tokens.size() > 1 ? devices.remove(tokens.get(0)) : null;
                    if (device == null && tokens.size() > 1 && devices.containsKey(tokens.get(1))) {
                        // The device's current token is the one registered already.
                        rc = "<E_PUSHNOTIF_UPD_DONE>";
                    } else if (device == null) {
                        rc = "<E_PUSHNOTIF_REG_NOTFOUND>";
                    } else {
                        devices.put(tokens.get(1), new String[]{tokens.get(1), device[1], device[2]});
                        rc = "<E_PUSHNOTIF_UPD_DONE>";
                    }
                    break;
                default:
                    rc = "<E_PUSHNOTIF_REG_FAILED>";
            }
        }
        Map<String, Object> prefs = new LinkedHashMap<>();
        for (Map<String, String> row : state.rows("alert_types")) {
            prefs.put(row.get("type"), book.preference(pid, row.get("type")));
        }
        return Json.write(Json.obj("rc", rc, "msg", "", "user_alert_preference", Json.write(prefs)));
    }

    /**
     * SLMT_ChangePin_3 (opin, npin; for an OBM user both from E2E_PWD, see Pins): CP 0 done, 403 wrong current password,
     * -1 new password not allowed.
     */
    String changePassword(Request request) {
        String code = state.changePassword(request.session.user, request);
        return new Tags("D").add("CP", code).add("TS", State.timestamp(new java.util.Date())).toString();
    }

    /**
     * SLMT_ChangeUserID_3 (nid, ncid, pin; for an OBM user the PIN from E2E_PWD, see Pins): the new login id, typed
     * twice, free and within the length limits; the user's rows follow it.
     */
    String changeUserId(Request request) {
        Map<String, String> user = request.session.user;
        String newId = request.param("nid");
        String message = null;
        if (!Pins.of(state).pinOk(user, request, "pin")) {
            message = "The password is incorrect.";
        } else if (!newId.equals(request.param("ncid"))) {
            message = "The two user IDs do not match.";
        } else if (newId.length() < Integer.parseInt(state.setting("userid_min_size"))
                || newId.length() > Integer.parseInt(state.setting("userid_max_size")) || !newId.matches("[A-Za-z0-9]+")) {
            message = "The user ID must be " + state.setting("userid_min_size") + " to " + state.setting("userid_max_size")
                    + " letters or digits.";
        } else if (state.row("users", "id", newId) != null) {
            message = "The user ID " + newId + " is taken.";
        }
        if (message != null) {
            return Json.write(Json.obj("code", "1", "msg", message));
        }
        String oldId = user.get("id");
        synchronized (state) {
            for (String section : new String[]{"accounts", "mail", "alerts"}) {
                for (Map<String, String> row : state.rows(section, "user", oldId)) {
                    row.put("user", newId);
                }
            }
            List<State.WatchList> lists = state.watchLists;
            for (int i = 0; i < lists.size(); i++) {
                State.WatchList list = lists.get(i);
                if (list.user.equalsIgnoreCase(oldId)) {
                    State.WatchList moved = new State.WatchList(list.id, newId, list.name, list.counters, list.updated);
                    moved.countersUpdated = list.countersUpdated;
                    lists.set(i, moved);
                }
            }
            user.put("id", newId);
        }
        return Json.write(Json.obj("code", "0", "msg", "Your user ID is now " + newId + "."));
    }

    /** SLMT_SetDefaultLanguage (language, the API id): kept as the user's default language. */
    String setLanguage(Request request) {
        book.languages.put(request.session.user.get("pid"), request.param("language"));
        return Json.write(Json.obj("rc", "0", "language", request.param("language")));
    }
}

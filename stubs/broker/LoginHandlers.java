// Part of the stand-in broker server (BrokerServer): app start, pre-login, login and logout requests.
package broker;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class LoginHandlers {
    private static final String[] PRE_LOGIN_SETTINGS = {"pwd_min_size", "pwd_max_size", "existing_user_pwd_min_size",
            "existing_user_pwd_max_size", "userid_min_size", "userid_max_size", "d2FAOTPWaitTime"};

    /** Login codes that open a session: logged in (0, 414) or let in only to change the password (404, 999). */
    private static final List<String> SESSION_CODES = List.of("0", "414", "404", "999");

    private final State state;

    LoginHandlers(State state) {
        this.state = state;
    }

    /** DIMT_D2FAPreApplicationCheck: devices linked to the pid, and whether 2FA and D2FA are on. */
    String preApplicationCheck(Request request) {
        List<String> devices = state.linkedDevices.get(request.param("pid"));
        return Json.write(Json.obj("count", String.valueOf(devices == null ? 0 : devices.size()),
                "2FA_Enabled", state.setting("2FA_Enabled"), "D2FA_Enabled", state.setting("D2FA_Enabled")));
    }

    /** SLMT_LoginBannerAds_3: the banners for the account type. */
    String bannerAds(Request request) {
        List<Object> banners = new ArrayList<>();
        for (Map<String, String> row : state.rows("banners", "at", request.param("at"))) {
            banners.add(Json.obj("url", row.get("url"), "img-phone", row.get("img_phone")));
        }
        return Json.write(banners);
    }

    /** The names under which the banners' images are served: the last segment of each img_phone path. */
    List<String> bannerImageNames() {
        List<String> names = new ArrayList<>();
        for (Map<String, String> row : state.rows("banners")) {
            names.add(row.get("img_phone").substring(row.get("img_phone").lastIndexOf('/') + 1));
        }
        return names;
    }

    /** A banner's image (the app loads it from the base URL plus img_phone): the PNG file of that name in images/. */
    String bannerImage(Request request) throws IOException {
        byte[] image = Files.readAllBytes(BrokerServer.seedFile().resolveSibling("images").resolve(request.name));
        BrokerServer.send(request.exchange, 200, "image/png", image);
        return null;
    }

    /**
     * SLMT_GetPreLoginInfo_3: length limits, the server's RSA public key (pK, X.509, Base64), the OTP token salt,
     * AES/ECB/PKCS5 under PBKDF2-SHA1(d2FAOTPSaltPwd, "SALT_PLACEHOLDER", 1234, 128) as the app decrypts it, and the
     * fields of the PIN encryption the seed turns on (e2ee_cd: OBM, de2e: the dE2E envelope).
     */
    String preLogin(Request request) throws GeneralSecurityException {
        Map<String, Object> reply = new LinkedHashMap<>();
        for (String key : PRE_LOGIN_SETTINGS) {
            reply.put(key, state.setting(key));
        }
        reply.put("e2e_login_inteval", Integer.parseInt(state.setting("e2e_login_inteval")));
        SecretKeyFactory pbkdf2 = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] key = pbkdf2.generateSecret(new PBEKeySpec(state.tokenSaltPassword.toCharArray(),
                "SALT_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), 1234, 128)).getEncoded();
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        reply.put("d2FAOTPSalt", Base64.getEncoder().encodeToString(aes.doFinal(state.tokenSalt.getBytes(StandardCharsets.UTF_8))));
        reply.put("d2FAOTPSaltPwd", state.tokenSaltPassword);
        reply.put("pK", Base64.getEncoder().encodeToString(state.rsa.getPublic().getEncoded()));
        // PIN encryption: the request names no user, so every device gets the keys (Pins).
        if (!state.setting("e2ee_cd").isEmpty()) {
            reply.putAll(Pins.of(state).obmFields());
        }
        if (state.setting("de2e").equals("Y")) {
            reply.putAll(Pins.of(state).de2eFields());
        }
        return Json.write(reply);
    }

    /**
     * SLMT_MobileLogin_3: id and password (encrypted for a user with e2ee set, see Pins), or with tid=Y the touch ID
     * token envelope (hdnToken, hdnAES, hdnSLT). A
     * wrong password gets an RC error with the message the app shows, a token registered for nobody login code 666
     * (the app drops it); a right one the rows Login.parseLoginData reads, led by the user's login code (with 414 the
     * days left in pwdExpiryDate; any code but 0 and 414 follows the user rows and ends the reply), and a session
     * cookie when that code lets the login go on (0, 414) or on to the password change (404, 999). A user with a
     * linked login OTP (2FA_link Y) is sent one.
     */
    String login(Request request) {
        Map<String, String> user;
        if (request.param("tid").equals("Y")) {
            user = state.touchIdUser(TouchIdHandlers.token(state, request));
            if (user == null) {
                return new Tags("P").add("login", "666").toString();
            }
        } else {
            user = state.row("users", "id", request.param("id"));
            if (user == null || !Pins.of(state).loginPinOk(user, request, "password")) {
                return Tags.error("1001", "Invalid user ID or password.");
            }
        }
        String code = user.get("login");
        if (SESSION_CODES.contains(code)) {
            request.cookies.add(State.SESSION_COOKIE + "=" + state.newSession(user).id + "; Path=/; HttpOnly");
            if (user.get("otp").equals("Y")) {
                state.sendOtp(user, "S");
            }
        }
        if (!code.equals("0") && !code.equals("414")) {
            // The app reads no row after any other code: the user rows it still needs (the password change sends the
            // user id and checks the new password against it) come first.
            return new Tags("P").add("pi", user.get("pid")).add("lid", user.get("id")).add("cNm", user.get("name"))
                    .add("role", user.get("role")).add("login", code).toString();
        }
        Tags reply = new Tags("P").add("login", code);
        if (code.equals("414")) {
            reply.add("pwdExpiryDate", state.setting("pwd_expiry_days"));
        }
        return loginRows(reply, user, request).toString();
    }

    /**
     * SLMT_LoginChangePin_3 (id, opin, npin; for an OBM user from E2E_PWD, see Pins): the password change a login with an expired (404, 999) or expiring (414)
     * password leads to. cpin 0 when changed: the user's login code becomes 0 and the login rows follow, which the app
     * reads again as the login's reply; else cpin is the refusal (403 wrong current password, -1 new one not allowed).
     */
    String changePin(Request request) {
        Map<String, String> user = request.session.user;
        String code = state.changePassword(user, request);
        Tags reply = new Tags("P").add("cpin", code);
        if (!code.equals("0")) {
            return reply.toString();
        }
        user.put("login", "0");
        return loginRows(reply.add("login", "0"), user, request).toString();
    }

    /**
     * The rows after the login code: user, 2FA/D2FA state, exchanges, accounts, terms, touch ID, watch lists and
     * cache versions. The 2FA OTP check sends them again.
     */
    Tags loginRows(Tags reply, Map<String, String> user, Request request) {
        reply.add("pi", user.get("pid"))
                .add("lid", user.get("id"))
                .add("cNm", user.get("name"))
                .add("role", user.get("role"))
                .add("LG_ZIP", "N")
                .add("HBINT", state.setting("HBINT"))
                .add("2FA", user.get("otp").isEmpty() ? "N" : "Y");
        // A user with a device linked takes the login OTP from its digital token (Y); else the seeded link type.
        if (!user.get("otp").isEmpty()) {
            List<String> devices = state.linkedDevices.get(user.get("pid"));
            reply.add("2FA_link", devices == null || devices.isEmpty() ? user.get("otp") : "Y");
        }
        reply.add("D2FA", user.get("d2fa").isEmpty() ? "N" : user.get("d2fa"));
        Map<String, String> contact = state.row("second_factor", "user", user.get("id"));
        if (contact != null) {
            reply.add("D2FAMode", contact.get("d2fa_mode"))
                    .add("D2FAInfo", contact.get(contact.get("d2fa_mode").equals("E") ? "email" : "mobile"))
                    .add("D2FACD", contact.get("cutoff"));
        }

        List<Map<String, String>> accounts = state.rows("accounts", "user", user.get("id"));
        List<String> payModes = new ArrayList<>();
        for (Map<String, String> account : accounts) {
            for (String mode : State.list(account.get("paymodes"))) {
                if (!payModes.contains(mode)) {
                    payModes.add(mode);
                }
            }
        }
        // One block per exchange the user may use, from "ex" to "tr_exg_info"; each tr_exg_info carries the order
        // classes, contingent types and validities of all the user's exchanges, keyed by exchange code; tc_dji_flg Y
        // where the index agreement of that exchange (the spdji_tc_prefix and its code) is pending.
        List<String> allowed = State.list(user.get("exchanges"));
        List<String> pending = State.list(user.get("pending_terms"));
        String agreementPrefix = state.setting("spdji_tc_prefix");
        List<String> amendable = State.list(state.setting("amend_exchanges", ""));
        Map<String, Object> ordClass = new LinkedHashMap<>();
        Map<String, Object> contingent = new LinkedHashMap<>();
        Map<String, Object> validity = new LinkedHashMap<>();
        for (Map<String, String> exchange : state.rows("exchanges")) {
            if (allowed.isEmpty() || allowed.contains(exchange.get("code"))) {
                ordClass.put(exchange.get("code"), State.list(exchange.get("order_types")));
                contingent.put(exchange.get("code"), new ArrayList<>());
                validity.put(exchange.get("code"), State.list(exchange.get("validities")));
            }
        }
        String tradeInfo = Json.write(Json.obj("adv_flag", "N", "ordClass", ordClass, "contigent", contingent,
                "validity", validity));
        for (Map<String, String> exchange : state.rows("exchanges")) {
            if (!allowed.isEmpty() && !allowed.contains(exchange.get("code"))) {
                continue;
            }
            List<String> orderTypes = State.list(exchange.get("order_types"));
            List<String> validities = State.list(exchange.get("validities"));
            reply.add("ex", exchange.get("code"))
                    .add("exn", exchange.get("name"))
                    .add("exn_zhCN", exchange.get("name_zh"))
                    .add("dt", exchange.get("delay"))
                    .add("rfhBtn", exchange.get("delay").equals("1") ? "true" : "false")
                    // Short selling on the exchange (with an account marked too, the ticket offers Short Sell)
                    .add("ssellInd", exchange.get("short_sell").equals("Y") ? "Y" : "N")
                    // Price amendment of the exchange's orders (amend_exchanges)
                    .add("adv_amend", Json.write(Json.obj("amend_enabled", amendable.contains(exchange.get("code")) ? "Y" : "N")))
                    .add("tc_dji_flg", !agreementPrefix.isEmpty() && pending.contains(agreementPrefix + exchange.get("code")) ? "Y" : "N")
                    .add("show_order_queue", "Y")
                    .add("filled_type", Json.write(Json.obj("aon", "N")))
                    .add("exg_info", Json.write(Json.obj("paymode", payModes, "lot_check", new ArrayList<>(),
                            "ordClassSeq", orderTypes, "vldSeq", validities, "gtdInfo", "30", "hide_localccy", "N")))
                    .add("tr_exg_info", tradeInfo);
        }
        // One block per account, from "acct" to "acct_info"; "defAC" adds the account.
        for (Map<String, String> account : accounts) {
            reply.add("acct", account.get("acct"))
                    .add("acct_type", account.get("type"))
                    .add("desc", account.get("desc"))
                    .add("desc_zhCN", account.get("desc_zh"))
                    .add("shortSell", account.get("short_sell").equals("Y") ? "Y" : "N")
                    .add("defAC", account.get("default"))
                    .add("acct_info", Json.write(Json.obj("paymode", State.list(account.get("paymodes")))));
        }
        Map<String, Object> terms = new LinkedHashMap<>();
        for (String term : State.list(state.setting("terms"))) {
            terms.put(term, pending.contains(term) ? "N" : "Y");
        }
        // Pending index agreements, under the prefix and the exchange's code
        for (String term : pending) {
            if (!agreementPrefix.isEmpty() && term.startsWith(agreementPrefix)) {
                terms.put(term, "N");
            }
        }
        reply.add("acceptFlg", Json.write(terms));
        if (!agreementPrefix.isEmpty()) {
            reply.add("spdji_tc_prefix", agreementPrefix);
        }
        // The drawer's e-statement offer: none of the user's accounts is enrolled yet
        if (accounts.stream().noneMatch(account -> state.row("enrolment", "acct", account.get("acct")) != null)) {
            reply.add("show_enroll_estm", "Y");
        }
        reply.add("max_wl", state.setting("max_wl")).add("max_wl_ctr", state.setting("max_wl_ctr"))
                .add("WL_NAME_CHK", state.setting("wl_name_chk"));
        reply.add("amal", state.setting("amal", "N")).add("int_ref_ord", state.setting("order_refresh_seconds"));
        Map<String, Object> countries = new LinkedHashMap<>();
        for (String country : State.list(state.setting("news_countries"))) {
            String[] parts = country.split(":", 2);
            countries.put(parts[0], parts[1]);
        }
        reply.add("excd", Json.write(countries));
        Book.of(state).loginRows(user, reply);
        // Touch ID: whether it is offered (the settings row, biometric order confirmation), the token length the app makes, and NF when the token
        // the app sent is not registered for this user (the app then drops it).
        String token = TouchIdHandlers.token(state, request);
        reply.add("touchid", state.setting("touchid"))
                .add("touchid_len", state.setting("touchid_len"));
        if (token != null && !token.equals("0") && !user.get("id").equals(state.touchIds.get(token))) {
            reply.add("touch", "NF");
        }

        List<Object> watchLists = new ArrayList<>();
        for (State.WatchList list : state.watchLists(user.get("id"))) {
            watchLists.add(list.entry(true));
        }
        Map<String, Object> versions = new LinkedHashMap<>();
        for (Map<String, String> table : state.rows("tables")) {
            versions.put(table.get("name"), table.get("version"));
        }
        // Market-data access per exchange of the user: {EXCHANGE: {service: code, Flags: [Delay]}}.
        List<Object> marketInfos = new ArrayList<>();
        for (Map<String, String> exchange : state.rows("exchanges")) {
            if (allowed.isEmpty() || allowed.contains(exchange.get("code"))) {
                Map<String, Object> services = Json.obj("Flags", exchange.get("delay").equals("1") ? List.of("Delay") : List.of());
                for (String service : State.list(exchange.get("services"))) {
                    services.put(service.split(":")[0], service.split(":")[1]);
                }
                marketInfos.add(Json.obj(exchange.get("code"), services));
            }
        }
        return reply.raw("<JSOND>" + Json.write(Json.obj("WatchList", watchLists, "CACHEVERSION", versions, "MKTINFOSS", marketInfos,
                "MKTSUM_EXG", State.list(state.setting("mktsum_exchanges")),
                "SECTORIAL_INDICES_EXG", State.list(state.setting("sector_index_exchanges")),
                "BQ_HK_LIVE", state.setting("bq_hk_live"), "MAX_ALERTS", state.setting("max_alerts"),
                // Markets whose quotes come by counted snapshots: none here (delayed quotes stream).
                "QUOTE_INFO_SNAPSHOT_COUNT", new ArrayList<>(), "WL_ALLOWED_CHARS", State.list(state.setting("wl_allowed_chars")),
                "LOYALTY", PromoHandlers.loyalty(state, user.get("id")))) + "</JSOND>");
    }

    /** SLMT_MobileLogoff_3: ends the session (and so its streams). */
    String logoff(Request request) {
        if (request.session != null) {
            state.sessions.remove(request.session.id);
        }
        request.cookies.add(State.SESSION_COOKIE + "=; Path=/; Max-Age=0");
        return new Tags("D").add("RC", "0").toString();
    }
}

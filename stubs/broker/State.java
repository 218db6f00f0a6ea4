// Part of the stand-in broker server (BrokerServer): its in-memory state, seeded from seed.txt (users, accounts,
// exchanges, counters, watch lists, cash, mail, alerts), plus sessions, the keys made at start, one-time passwords
// sent, linked secure-token devices and touch ID registrations.
package broker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

final class State {
    /** A watch list; its counters are "EXCHANGE:CODE" in display order. */
    static final class WatchList {
        final String id;
        final String user;
        String name;
        final List<String> counters;
        String updated;
        String countersUpdated;

        WatchList(String id, String user, String name, List<String> counters, String updated) {
            this.id = id;
            this.user = user;
            this.name = name;
            this.counters = counters;
            this.updated = updated;
            this.countersUpdated = updated;
        }

        /**
         * The list as the login's JSOND (html: the name escaped as HTML, which the app unescapes) and
         * SLMT_WatchList_CTR_3 (the name as it is, which the app stores as it comes) name it.
         */
        Map<String, Object> entry(boolean html) {
            String text = html ? name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") : name;
            return Json.obj(id, Json.obj("NAME", text, "LUpdDT", updated, "LUpdDT_CTR", countersUpdated));
        }
    }

    /** A logged-in user, known by the session cookie. */
    static final class Session {
        final String id;
        final Map<String, String> user;

        Session(String id, Map<String, String> user) {
            this.id = id;
            this.user = user;
        }
    }

    /** A one-time password as sent: the code, the channel (S = SMS, E = e-mail) and when. */
    static final class SentCode {
        final String code;
        final String channel;
        final long sentAt;

        SentCode(String code, String channel, long sentAt) {
            this.code = code;
            this.channel = channel;
            this.sentAt = sentAt;
        }
    }

    static final String SESSION_COOKIE = "JSESSIONID";

    private final Map<String, List<Map<String, String>>> sections = new HashMap<>();
    final List<WatchList> watchLists = new ArrayList<>();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Secure-token devices linked per pid (none until a device is linked). */
    final Map<String, List<String>> linkedDevices = new ConcurrentHashMap<>();
    /** The one-time password last sent to each pid (see sendOtp); it is good once, for otp_valid_seconds. */
    final Map<String, SentCode> otpSent = new ConcurrentHashMap<>();
    /** Registered touch ID tokens and the id of the user each logs in. */
    final Map<String, String> touchIds = new ConcurrentHashMap<>();
    /** Time the seed was loaded: the last-update time of counters, tables and watch lists. */
    final String loadedAt = timestamp(new Date());
    final SecureRandom random = new SecureRandom();
    /** The OTP token salt the pre-login sends encrypted; OTPs arrive as sha256hex(tokenSalt + otp). */
    final String tokenSalt = newId();
    final String tokenSaltPassword = newId();
    final KeyPair rsa;
    final Quotes quotes;

    State(Reader seed) throws IOException {
        read(seed);
        for (Map<String, String> row : rows("watchlists")) {
            watchLists.add(new WatchList(row.get("id"), row.get("user"), row.get("name"),
                    new ArrayList<>(list(row.get("counters"))), loadedAt));
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            rsa = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        quotes = new Quotes(this);
    }

    private void read(Reader seed) throws IOException {
        BufferedReader in = new BufferedReader(seed);
        List<Map<String, String>> section = null;
        String[] columns = null;
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[")) {
                section = new ArrayList<>();
                sections.put(line.substring(1, line.indexOf(']')), section);
                columns = null;
            } else if (columns == null) {
                columns = line.split("\\|", -1);
            } else {
                String[] fields = line.split("\\|", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < columns.length; i++) {
                    row.put(columns[i], i < fields.length ? fields[i] : "");
                }
                section.add(row);
            }
        }
    }

    static String timestamp(Date date) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(date);
    }

    /** The current time as a timestamp, e.g. the last update of a watch list the user changes. */
    static String now() {
        return timestamp(new Date());
    }

    /** A comma list as a list; an empty field gives an empty list. */
    static List<String> list(String field) {
        return field == null || field.isEmpty() ? new ArrayList<>() : Arrays.asList(field.split(","));
    }

    List<Map<String, String>> rows(String section) {
        List<Map<String, String>> rows = sections.get(section);
        return rows == null ? new ArrayList<>() : rows;
    }

    /** Rows of a section whose column equals value (ignoring case). */
    List<Map<String, String>> rows(String section, String column, String value) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> row : rows(section)) {
            if (row.get(column).equalsIgnoreCase(value)) {
                found.add(row);
            }
        }
        return found;
    }

    /** Appends a row to a section (created when absent); callers changing rows hold the State lock. */
    void add(String section, Map<String, String> row) {
        sections.computeIfAbsent(section, name -> new ArrayList<>()).add(row);
    }

    Map<String, String> row(String section, String column, String value) {
        List<Map<String, String>> found = rows(section, column, value);
        return found.isEmpty() ? null : found.get(0);
    }

    String setting(String key) {
        Map<String, String> row = row("settings", "key", key);
        return row == null ? "" : row.get("value");
    }

    /** A setting, or fallback when the seed does not set it. */
    String setting(String key, String fallback) {
        String value = setting(key);
        return value.isEmpty() ? fallback : value;
    }

    Map<String, String> counter(String exchange, String code) {
        for (Map<String, String> row : rows("counters", "exchange", exchange)) {
            if (row.get("code").equalsIgnoreCase(code)) {
                return row;
            }
        }
        return null;
    }

    List<WatchList> watchLists(String user) {
        List<WatchList> found = new ArrayList<>();
        for (WatchList list : watchLists) {
            if (list.user.equalsIgnoreCase(user)) {
                found.add(list);
            }
        }
        return found;
    }

    String newId() {
        return new java.math.BigInteger(80, random).toString(16);
    }

    /**
     * Sends the user a one-time password (the SMS and e-mail gateway stand-in): the user's [second_factor] code when
     * the seed gives one, else six random digits; the code is printed to the server's log.
     */
    String sendOtp(Map<String, String> user, String channel) {
        Map<String, String> contact = row("second_factor", "user", user.get("id"));
        String code = contact != null && !contact.get("code").isEmpty() ? contact.get("code")
                : String.format("%06d", random.nextInt(1000000));
        otpSent.put(user.get("pid"), new SentCode(code, channel, System.currentTimeMillis()));
        System.out.println("[broker] one-time password for " + user.get("id") + " by " + (channel.equals("E") ? "e-mail" : "SMS")
                + ": " + code);
        return code;
    }

    /** Uses up the code sent to pid when it is unexpired and passes check; false otherwise. */
    boolean useOtp(String pid, Predicate<String> check) {
        SentCode sent = otpSent.get(pid);
        long valid = Long.parseLong(setting("otp_valid_seconds")) * 1000;
        if (sent == null || System.currentTimeMillis() - sent.sentAt > valid || !check.test(sent.code)) {
            return false;
        }
        otpSent.remove(pid, sent);
        return true;
    }

    /** The user a registered touch ID token logs in, or null. */
    Map<String, String> touchIdUser(String token) {
        String id = token == null ? null : touchIds.get(token);
        return id == null ? null : row("users", "id", id);
    }

    /**
     * Changes the user's password, its old and new PIN read by Pins.changedPins: "0" when changed, "403" for a wrong
     * current password, "-1" for a new one outside the length limits or equal to the old one.
     */
    String changePassword(Map<String, String> user, Request request) {
        synchronized (user) {
            String[] pins = Pins.of(this).changedPins(user, request);
            if (pins == null || !user.get("password").equals(pins[0])) {
                return "403";
            } else if (pins[1].length() < Integer.parseInt(setting("pwd_min_size"))
                    || pins[1].length() > Integer.parseInt(setting("pwd_max_size")) || pins[1].equals(pins[0])) {
                return "-1";
            }
            user.put("password", pins[1]);
            return "0";
        }
    }

    Session newSession(Map<String, String> user) {
        Session session = new Session(newId(), user);
        sessions.put(session.id, session);
        return session;
    }
}

// Part of the stand-in broker server (BrokerServer): market news by country and date range, a page at a time, the
// content of a news item, and the news-alert widget's page.
package broker;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class NewsHandlers {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private final State state;

    NewsHandlers(State state) {
        this.state = state;
    }

    private static final Comparator<Map<String, String>> NEWEST_FIRST = (a, b) -> !day(a).equals(day(b))
            ? day(b).compareTo(day(a)) : b.get("time").compareTo(a.get("time"));

    /** The day of a news item: days_ago days before today. */
    private static LocalDate day(Map<String, String> item) {
        return LocalDate.now().minusDays(Integer.parseInt(item.get("days_ago")));
    }

    /**
     * SLMT_GetNews_3: country (ALL or a code of the login's excd), start_dt and end_dt (dd/MM/yyyy, inclusive),
     * start (1-based index of the page's first item): {total, records_per_page, data:[{235 id, 264 heading, 1024
     * date and time, 12402 names of the related companies, "<br>"-separated}]}, newest first.
     */
    String news(Request request) {
        LocalDate from;
        LocalDate to;
        try {
            from = LocalDate.parse(request.param("start_dt"), DAY);
            to = LocalDate.parse(request.param("end_dt"), DAY);
        } catch (DateTimeParseException e) {
            return Tags.error("1", "Invalid date range.");
        }
        String country = request.param("country");
        List<Map<String, String>> items = new ArrayList<>();
        for (Map<String, String> item : state.rows("news")) {
            LocalDate day = day(item);
            if ((country.isEmpty() || country.equalsIgnoreCase("ALL") || item.get("country").equalsIgnoreCase(country))
                    && !day.isBefore(from) && !day.isAfter(to)) {
                items.add(item);
            }
        }
        items.sort(NEWEST_FIRST);
        int perPage = Integer.parseInt(state.setting("news_page_size", "10"));
        int start = Math.max(1, request.intParam("start"));
        List<Object> data = new ArrayList<>();
        for (int i = start - 1; i < Math.min(items.size(), start - 1 + perPage); i++) {
            Map<String, String> item = items.get(i);
            data.add(Json.obj("235", item.get("id"), "264", item.get("heading"),
                    "1024", day(item).format(DAY) + " " + item.get("time"),
                    "12402", String.join("<br>", companies(item))));
        }
        return Json.write(Json.obj("total", String.valueOf(items.size()), "records_per_page", String.valueOf(perPage),
                "data", data));
    }

    /** The names of the counters a news item names by code. */
    private List<String> companies(Map<String, String> item) {
        List<String> names = new ArrayList<>();
        for (String code : State.list(item.get("companies"))) {
            Map<String, String> counter = state.row("counters", "code", code);
            names.add(counter == null ? code : counter.get("name"));
        }
        return names;
    }

    /**
     * newsalert (token): the news-alert widget's page of the news the broker has, newest first, for a token the app
     * made for a logged-in user: Base64 of "pid|yyyyMMddHHmmss" under AES/ECB/PKCS5, keyed with the first 16 bytes of
     * the SHA-256 of the seed's news_widget_key. Any other token is refused (403).
     */
    String newsAlert(Request request) throws IOException {
        if (!loggedIn(request.param("token"))) {
            BrokerServer.send(request.exchange, 403, "<!DOCTYPE html>\n<html><body><p>Invalid token.</p></body></html>\n");
            return null;
        }
        List<Map<String, String>> items = new ArrayList<>(state.rows("news"));
        items.sort(NEWEST_FIRST);
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>News alerts</title>"
                + "</head><body>\n<h1>News alerts</h1>\n");
        for (Map<String, String> item : items) {
            page.append("<h3>").append(html(item.get("heading"))).append("</h3>\n<p>").append(day(item).format(DAY)).append(' ')
                    .append(item.get("time")).append("</p>\n<p>").append(html(item.get("content"))).append("</p>\n");
        }
        return page.append("</body></html>\n").toString();
    }

    /** Whether a widget token decrypts to "pid|time", the pid that of a user who has a session. */
    private boolean loggedIn(String token) {
        String[] parts;
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest(state.setting("news_widget_key").getBytes(StandardCharsets.UTF_8)), 16);
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            parts = new String(aes.doFinal(Base64.getDecoder().decode(token)), StandardCharsets.UTF_8).split("\\|");
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
        return parts.length == 2 && parts[1].matches("\\d{14}")
                && state.sessions.values().stream().anyMatch(session -> session.user.get("pid").equals(parts[0]));
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** SLMT_GetNews_Content_3: newsid: {header, content, time}. */
    String content(Request request) {
        Map<String, String> item = state.row("news", "id", request.param("newsid"));
        if (item == null) {
            return Tags.error("1", "The news item is no longer available.");
        }
        return Json.write(Json.obj("header", item.get("heading"), "content", item.get("content"),
                "time", day(item).format(DAY) + " " + item.get("time")));
    }
}

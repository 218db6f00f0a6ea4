// Part of the stand-in broker server (BrokerServer): market news by country and date range, a page at a time, and
// the content of a news item.
package broker;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class NewsHandlers {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private final State state;

    NewsHandlers(State state) {
        this.state = state;
    }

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
        items.sort((a, b) -> !day(a).equals(day(b)) ? day(b).compareTo(day(a)) : b.get("time").compareTo(a.get("time")));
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

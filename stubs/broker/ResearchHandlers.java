// Part of the stand-in broker server (BrokerServer): company research ("share explorer"): overview, consensus,
// financial statements, management and company news, from the research sections of the seed and the price walk.
package broker;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

final class ResearchHandlers {
    private static final String[] PROFILE_FIELDS = {"mktCap", "pe", "eps", "yield", "beta", "roe", "roi", "aDiv",
            "high52Week", "low52Week", "sharesOut", "fullname", "profile"};

    private final State state;

    ResearchHandlers(State state) {
        this.state = state;
    }

    private Map<String, String> counter(Request request) {
        return state.counter(request.param("exchange"), request.param("counter"));
    }

    /** The research rows of a section for the request's counter. */
    private List<Map<String, String>> rows(String section, Map<String, String> counter) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> row : state.rows(section, "code", counter.get("code"))) {
            if (row.get("exchange").equalsIgnoreCase(counter.get("exchange"))) {
                found.add(row);
            }
        }
        return found;
    }

    /**
     * DIMT_GetSXOverview: exchange, counter: {data:{...}} with today's prices from the walk and the company figures
     * of the research section, keyed by the property names of the app's snapshot (fid_map 5000_1).
     */
    String overview(Request request) {
        Map<String, String> counter = counter(request);
        if (counter == null) {
            return Tags.error("1", "Unknown counter " + request.param("counter"));
        }
        double last = state.quotes.figure(counter, "last");
        double reference = Double.parseDouble(counter.get("price"));
        Map<String, String> exchange = state.row("exchanges", "code", counter.get("exchange"));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("code", counter.get("code"));
        data.put("name", counter.get("name"));
        data.put("exchange", counter.get("exchange"));
        data.put("exchangeName", exchange == null ? "" : exchange.get("name"));
        data.put("tradeCCY", exchange == null ? "" : exchange.get("currency"));
        data.put("lastdoneprice", state.quotes.price(counter, last));
        data.put("priceChange", state.quotes.price(counter, last - reference));
        data.put("pricePercentChange", String.format(java.util.Locale.ROOT, "%.2f", state.quotes.figure(counter, "change")));
        data.put("volume", String.format(java.util.Locale.ROOT, "%.0f", state.quotes.figure(counter, "volume")));
        List<Map<String, String>> profile = rows("research", counter);
        for (String field : PROFILE_FIELDS) {
            data.put(field, profile.isEmpty() ? "" : profile.get(0).get(field));
        }
        return Json.write(Json.obj("data", data));
    }

    /**
     * DIMT_GetSXConsensus: counter, exchange: {data:{item:{name, Current, M1, M2, M3}}, order:{"Target Price":[target
     * price items], "Calls Distribution":[call items]}} from the consensus section (group TP or CD).
     */
    String consensus(Request request) {
        Map<String, String> counter = counter(request);
        if (counter == null) {
            return Tags.error("1", "Unknown counter " + request.param("counter"));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        List<Object> targetPrice = new ArrayList<>();
        List<Object> calls = new ArrayList<>();
        for (Map<String, String> row : rows("consensus", counter)) {
            data.put(row.get("item"), Json.obj("name", row.get("name"), "Current", row.get("current"), "M1",
                    row.get("m1"), "M2", row.get("m2"), "M3", row.get("m3")));
            (row.get("group").equals("TP") ? targetPrice : calls).add(row.get("item"));
        }
        return Json.write(Json.obj("data", data, "order", Json.obj("Target Price", targetPrice,
                "Calls Distribution", calls)));
    }

    /** DIMT_GetSXPeriodType: the period types of the financials section, ["Annual", ...]. */
    String periodTypes(Request request) {
        return Json.write(distinct("period"));
    }

    /** DIMT_GetSXCashType: the statement types of the financials section, ["Income Statement", ...]. */
    String cashTypes(Request request) {
        return Json.write(distinct("type"));
    }

    private List<Object> distinct(String column) {
        List<Object> values = new ArrayList<>();
        for (Map<String, String> row : state.rows("financials")) {
            if (!values.contains(row.get(column))) {
                values.add(row.get(column));
            }
        }
        return values;
    }

    /**
     * DIMT_GetSXFinancials: periodtype, cashtype, counter, exchange: {keys:[periods], data:[{Name, Year:{period:
     * value}}]}; a line's values are "period:value,..." in the financials section, "--" where a period is missing.
     */
    String financials(Request request) {
        Map<String, String> counter = counter(request);
        if (counter == null) {
            return Tags.error("1", "Unknown counter " + request.param("counter"));
        }
        List<Map<String, String>> lines = new ArrayList<>();
        TreeSet<String> periods = new TreeSet<>();
        for (Map<String, String> row : rows("financials", counter)) {
            if (row.get("period").equals(request.param("periodtype")) && row.get("type").equals(request.param("cashtype"))) {
                lines.add(row);
                for (String value : State.list(row.get("values"))) {
                    periods.add(value.split(":", 2)[0]);
                }
            }
        }
        List<Object> data = new ArrayList<>();
        for (Map<String, String> line : lines) {
            Map<String, Object> years = new LinkedHashMap<>();
            for (String period : periods) {
                years.put(period, "--");
            }
            for (String value : State.list(line.get("values"))) {
                String[] parts = value.split(":", 2);
                years.put(parts[0], parts.length > 1 ? parts[1] : "--");
            }
            data.add(Json.obj("Name", line.get("name"), "Year", years));
        }
        return Json.write(Json.obj("keys", new ArrayList<Object>(periods), "data", data));
    }

    /** DIMT_GetSXManagement: exchange, counter: [{name, position, since}] (fid_map 5000_5). */
    String management(Request request) {
        Map<String, String> counter = counter(request);
        if (counter == null) {
            return Tags.error("1", "Unknown counter " + request.param("counter"));
        }
        List<Object> people = new ArrayList<>();
        for (Map<String, String> row : rows("management", counter)) {
            people.add(Json.obj("name", row.get("name"), "position", row.get("position"), "since", row.get("since")));
        }
        return Json.write(people);
    }

    static final DateTimeFormatter NEWS_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * DIMT_GetSXNews: exchange, stock: {total, data:[{HT headline, CT date and time, StoryId}]}, newest first; a
     * story's date is days_ago days before today.
     */
    String news(Request request) {
        List<Object> data = new ArrayList<>();
        List<Map<String, String>> stories = new ArrayList<>(state.rows("sxnews", "code", request.param("stock")));
        stories.removeIf(row -> !row.get("exchange").equalsIgnoreCase(request.param("exchange")));
        stories.sort((a, b) -> Integer.parseInt(a.get("days_ago")) != Integer.parseInt(b.get("days_ago"))
                ? Integer.parseInt(a.get("days_ago")) - Integer.parseInt(b.get("days_ago"))
                : b.get("time").compareTo(a.get("time")));
        for (Map<String, String> story : stories) {
            String date = LocalDate.now().minusDays(Integer.parseInt(story.get("days_ago"))).format(NEWS_DATE);
            data.add(Json.obj("HT", story.get("header"), "CT", date + " " + story.get("time"), "StoryId", story.get("id")));
        }
        return Json.write(Json.obj("total", String.valueOf(data.size()), "data", data));
    }

    /** DIMT_GetSXNewsDetails: storyID: the story as HTML. */
    String newsDetails(Request request) {
        Map<String, String> story = state.row("sxnews", "id", request.param("storyID"));
        if (story == null) {
            return Tags.error("1", "The story is no longer available.");
        }
        return "<html><body><h3>" + story.get("header") + "</h3><p>" + story.get("story") + "</p></body></html>";
    }
}

// Part of the stand-in broker server (BrokerServer): the hosts of the bundled chart and signals SDK (com.ralmeto.sdk):
// signal definitions, signal alerts computed from the price walk of Quotes, dividends from the seed, and the pages its
// web views open.
package broker;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

final class SdkHandlers {
    private static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;

    private final State state;

    SdkHandlers(State state) {
        this.state = state;
    }

    /** rule_def: one line a signal of the seed, def,id,method,b|s,order,name. */
    String ruleDefinitions(Request request) {
        StringBuilder out = new StringBuilder();
        for (Map<String, String> signal : state.rows("signals")) {
            out.append("def,").append(signal.get("id")).append(',').append(signal.get("window")).append(',')
                    .append(signal.get("side")).append(',').append(signal.get("order")).append(',')
                    .append(text(signal.get("name"))).append('\n');
        }
        return out.toString();
    }

    /**
     * alert_poll, markets=id,id...: for each stock of those markets and each signal, an alert when the price stands on
     * the signal's side (b above, s below) of its moving average over window ticks of the walk:
     * alert,marketId,symbol,name,ruleId,timeMillis,price,strength, with the time and price of the tick where the
     * price last crossed the average, and strength the distance from the average in quarter percents (at most 5).
     */
    String alertPoll(Request request) {
        StringBuilder out = new StringBuilder();
        int now = state.quotes.tick();
        long nowMillis = System.currentTimeMillis();
        long tickMillis = Long.parseLong(state.setting("tick_seconds")) * 1000;
        for (String market : State.list(request.param("markets"))) {
            Map<String, String> sdkMarket = state.row("sdk_markets", "id", market.trim());
            if (sdkMarket == null) {
                continue;
            }
            for (Map<String, String> counter : state.rows("counters", "exchange", sdkMarket.get("exchange"))) {
                if (!"EQ".equals(counter.get("type"))) {
                    continue;
                }
                for (Map<String, String> signal : state.rows("signals")) {
                    int window = Integer.parseInt(signal.get("window"));
                    double distance = distance(counter, window, now);
                    if (signal.get("side").equals("b") ? distance <= 0 : distance >= 0) {
                        continue;
                    }
                    int crossed = now;
                    while (crossed > now - 500 && Math.signum(distance(counter, window, crossed - 1)) == Math.signum(distance)) {
                        crossed--;
                    }
                    double price = state.quotes.price(counter, crossed);
                    int strength = (int) Math.min(5, Math.abs(distance) / state.quotes.price(counter, now) / 0.0025);
                    out.append("alert,").append(market.trim()).append(',').append(text(counter.get("code"))).append(',')
                            .append(text(counter.get("name"))).append(',').append(signal.get("id")).append(',')
                            .append(nowMillis - (now - crossed) * tickMillis).append(',')
                            .append(state.quotes.money(counter, price)).append(',').append(strength).append('\n');
                }
            }
        }
        return out.toString();
    }

    /** The price at tick t less its average over the window ticks up to t. */
    private double distance(Map<String, String> counter, int window, int t) {
        double sum = 0;
        for (int i = 0; i < window; i++) {
            sum += state.quotes.price(counter, t - i);
        }
        return state.quotes.price(counter, t) - sum / window;
    }

    /**
     * dividendapi, market=id, period=all|upcoming|today|historical: the seed's dividends of that market whose ex-date
     * (days from today) falls in the period, div,marketId,symbol,name,currency,amount,exDate,payDate,entitleDate,detail
     * with yyyymmdd dates.
     */
    String dividends(Request request) {
        Map<String, String> sdkMarket = state.row("sdk_markets", "id", request.param("market").trim());
        String period = request.param("period").toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        if (sdkMarket == null) {
            return "";
        }
        LocalDate today = LocalDate.now();
        for (Map<String, String> dividend : state.rows("dividends", "exchange", sdkMarket.get("exchange"))) {
            int exDays = Integer.parseInt(dividend.get("ex_days"));
            boolean inPeriod = period.equals("upcoming") ? exDays > 0 : period.equals("today") ? exDays == 0
                    : period.equals("historical") ? exDays < 0 : true;
            Map<String, String> counter = state.counter(dividend.get("exchange"), dividend.get("code"));
            if (!inPeriod || counter == null) {
                continue;
            }
            out.append("div,").append(sdkMarket.get("id")).append(',').append(text(counter.get("code"))).append(',')
                    .append(text(counter.get("name"))).append(',').append(text(dividend.get("currency"))).append(',')
                    .append(dividend.get("amount")).append(',')
                    .append(today.plusDays(exDays).format(YMD)).append(',')
                    .append(today.plusDays(Integer.parseInt(dividend.get("pay_days"))).format(YMD)).append(',')
                    .append(today.plusDays(Integer.parseInt(dividend.get("entitle_days"))).format(YMD)).append(',')
                    .append(text(dividend.get("detail"))).append('\n');
        }
        return out.toString();
    }

    /**
     * cnx_mobile.jsp (the hub's chart) and dashboard.jsp (the technical-analysis widget): a page for the user and
     * markets of the query that tells the app it is ready (event 9), asks for the widget config (26) and closes on its
     * button (21), through the JavaScript bridge Android.appEvent("page,0,code,payload").
     */
    String page(Request request) {
        String title = request.name.equals("dashboard.jsp") ? "Technical Analysis" : "Chart";
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>\n"
                + "<h1>" + title + "</h1>\n<p id=\"user\">" + html(request.param("userid")) + "</p>\n"
                + "<p id=\"markets\">" + html(request.param("subscribed_markets")) + "</p>\n"
                + "<p id=\"delays\">" + html(request.param("delay_config")) + "</p>\n"
                + "<button onclick=\"Android.appEvent('page,0,21,')\">Close</button>\n"
                + "<script>Android.appEvent('page,0,9,');Android.appEvent('page,0,26,');</script>\n</body></html>\n";
    }

    private static String text(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String html(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

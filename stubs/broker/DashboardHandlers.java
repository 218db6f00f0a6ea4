// Part of the stand-in broker server (BrokerServer): the figures of the dashboard and portfolio screens (unrealised
// P&L of the user's positions valued at the current prices, global indices).
package broker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class DashboardHandlers {
    private final State state;

    DashboardHandlers(State state) {
        this.state = state;
    }

    /** Cost, market value and P&L added up over some positions. */
    private static final class Sum {
        double cost;
        double value;

        void add(double cost, double value) {
            this.cost += cost;
            this.value += value;
        }

        /** The total row: prefix-Ccy, prefix-amt (cost), prefix-mkt, prefix-profit, prefix-perprofit. */
        Map<String, Object> row(String prefix, String currency) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put(prefix + "-Ccy", currency);
            row.put(prefix + "-amt", amount(cost));
            row.put(prefix + "-mkt", amount(value));
            row.put(prefix + "-profit", amount(value - cost));
            row.put(prefix + "-perprofit", percent(value - cost, cost));
            return row;
        }
    }

    /**
     * SLMT_UNRPLPortfolio_3: acct, ex, paytype (each "ALL" or one value). The user's positions grouped by exchange
     * and pay mode, each group closed by a total row (no "N"); then a gtotal row per currency and one ototal row in
     * the base currency (fx rates of the seed). Position rows carry N, acct, code, name, mkt, PT, ccy, qty, wac (average
     * cost), last, amt (cost), mktval, profit, perprofit (percent without the sign).
     */
    String unrealised(Request request) {
        List<String> accounts = new ArrayList<>();
        for (Map<String, String> account : state.rows("accounts", "user", request.session.user.get("id"))) {
            accounts.add(account.get("acct"));
        }
        Map<String, List<Map<String, String>>> groups = new LinkedHashMap<>();
        for (Map<String, String> position : state.rows("positions")) {
            if (accounts.contains(position.get("acct")) && matches(request.param("acct"), position.get("acct"))
                    && matches(request.param("ex"), position.get("exchange"))
                    && matches(request.param("paytype"), position.get("paymode"))) {
                groups.computeIfAbsent(position.get("exchange") + "|" + position.get("paymode"), k -> new ArrayList<>())
                        .add(position);
            }
        }
        List<Object> data = new ArrayList<>();
        Map<String, Sum> byCurrency = new LinkedHashMap<>();
        Sum overall = new Sum();
        String base = state.setting("base_currency");
        int n = 0;
        for (List<Map<String, String>> group : groups.values()) {
            Sum groupSum = new Sum();
            String currency = "";
            for (Map<String, String> position : group) {
                Map<String, String> counter = state.counter(position.get("exchange"), position.get("code"));
                currency = state.row("exchanges", "code", position.get("exchange")).get("currency");
                long quantity = Long.parseLong(position.get("qty"));
                double average = Double.parseDouble(position.get("avg_price"));
                double last = state.quotes.last(counter);
                double cost = quantity * average;
                double value = quantity * last;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("N", String.valueOf(++n));
                row.put("acct", position.get("acct"));
                row.put("code", counter.get("code"));
                row.put("name", counter.get("name"));
                row.put("mkt", counter.get("exchange"));
                row.put("PT", position.get("paymode"));
                row.put("ccy", currency);
                row.put("qty", String.format(Locale.ROOT, "%,d", quantity));
                row.put("wac", state.quotes.money(counter, average));
                row.put("last", state.quotes.money(counter, last));
                row.put("amt", amount(cost));
                row.put("mktval", amount(value));
                row.put("profit", amount(value - cost));
                row.put("perprofit", percent(value - cost, cost));
                data.add(row);
                groupSum.add(cost, value);
                byCurrency.computeIfAbsent(currency, k -> new Sum()).add(cost, value);
                double rate = Double.parseDouble(state.row("fx", "currency", currency).get("rate"));
                overall.add(cost * rate, value * rate);
            }
            data.add(groupSum.row("total", currency));
        }
        for (Map.Entry<String, Sum> entry : byCurrency.entrySet()) {
            data.add(entry.getValue().row("gtotal", entry.getKey()));
        }
        if (n > 0) {
            data.add(overall.row("ototal", base));
        }
        return Json.write(Json.obj("data", data));
    }

    /**
     * DIMT_GetGlobalIndices: every index of the seed with IndexSymbol, IndexArea, LastValue, Change,
     * ChangePercentage, LastUpdate (all text). An index naming an IDX counter takes that counter's price, the others
     * walk from their seed price like the counters do.
     */
    String globalIndices(Request request) {
        List<Object> data = new ArrayList<>();
        String now = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
        for (Map<String, String> index : state.rows("global_indices")) {
            Map<String, String> counter = index.get("code").isEmpty() ? null : state.counter(index.get("exchange"), index.get("code"));
            double reference;
            double last;
            if (counter != null) {
                reference = Double.parseDouble(counter.get("price"));
                last = state.quotes.last(counter);
            } else {
                Map<String, String> walk = new LinkedHashMap<>();
                walk.put("code", index.get("symbol"));
                walk.put("exchange", "");
                walk.put("mbs", "");
                walk.put("price", index.get("price"));
                reference = Double.parseDouble(index.get("price"));
                last = state.quotes.price(walk, state.quotes.tick());
            }
            data.add(Json.obj("IndexSymbol", index.get("symbol"), "IndexArea", index.get("area"),
                    "LastValue", amount(last), "Change", String.format(Locale.ROOT, "%.2f", last - reference),
                    "ChangePercentage", percent(last - reference, reference), "LastUpdate", now));
        }
        return Json.write(Json.obj("data", data));
    }

    private static boolean matches(String filter, String value) {
        return filter.isEmpty() || filter.equalsIgnoreCase("ALL") || filter.equalsIgnoreCase(value);
    }

    private static String amount(double value) {
        return String.format(Locale.ROOT, "%,.2f", value);
    }

    private static String percent(double part, double whole) {
        return whole == 0 ? "0.00" : String.format(Locale.ROOT, "%.2f", part / whole * 100);
    }
}

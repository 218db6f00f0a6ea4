// Part of the stand-in broker server (BrokerServer): market data requests: market depth snapshot, the day's time and
// sales, screener totals, broker names and trade summaries, all from the price walk of Quotes.
package broker;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class MarketHandlers {
    private final State state;
    private final MarketLines market;

    MarketHandlers(State state) {
        this.state = state;
        this.market = new MarketLines(state);
    }

    /** SLMT_GetSnapShot_3: nIT1=MD, nE1, nS1: the market depth "<D>...</D>" of the stock. */
    String snapshot(Request request) {
        Map<String, String> counter = state.counter(request.param("nE1"), request.param("nS1"));
        if (counter == null || "IDX".equals(counter.get("type")) || !request.param("nIT1").equals("MD")) {
            return Tags.error("1", "No market depth for " + request.param("nS1"));
        }
        return state.quotes.depth(counter);
    }

    /**
     * SLMT_TransactionLog_3: sym, ex: the day's latest trades, newest first, as
     * "<P><R V=n><time V=HHmmss><price V=><vol V=><ba V=B|S>...</P>".
     */
    String transactionLog(Request request) {
        Map<String, String> counter = state.counter(request.param("ex"), request.param("sym"));
        if (counter == null) {
            return Tags.error("1", "Unknown counter " + request.param("sym"));
        }
        List<Quotes.Trade> trades = state.quotes.trades(counter);
        StringBuilder out = new StringBuilder("<P>");
        int count = Math.min(trades.size(), Integer.parseInt(state.setting("trade_log_size", "20")));
        for (int i = 0; i < count; i++) {
            Quotes.Trade trade = trades.get(i);
            Quotes.field(out, "R", String.valueOf(i + 1));
            Quotes.field(out, "time", trade.time);
            Quotes.field(out, "price", state.quotes.price(counter, trade.price));
            Quotes.field(out, "vol", String.valueOf(trade.quantity));
            Quotes.field(out, "ba", trade.side);
        }
        return out.append("</P>").toString();
    }

    /** SLMT_GetTotalSubsSymbols_3: nE1, nS1 a screener key (MarketLines.rank): [{total, pagesize}]. */
    String totalSubsSymbols(Request request) {
        int total = market.rank(request.param("nE1"), request.param("nS1"), null).size();
        List<Object> reply = new ArrayList<>();
        reply.add(Json.obj("total", String.valueOf(total), "pagesize", state.setting("screener_page_size", "20")));
        return Json.write(reply);
    }

    /** DIMT_GetBrokerInfo: broker_id: {name}, {} for an unknown broker. */
    String brokerInfo(Request request) {
        Map<String, String> broker = state.row("brokers", "id", request.param("broker_id"));
        return Json.write(broker == null ? Json.obj() : Json.obj("name", broker.get("name")));
    }

    private static final DateTimeFormatter WORK_DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    /**
     * SLMT_TradeSummary_3: sym, ex, vT (P by price, T by hour), wrkDy (dd-MM-yyyy): the day's trades summed per
     * price or hour, rows {R, price|type, volume, volPer, freq, sb (bought), bs (sold), value}, then a total row
     * without R; info {wap, ats} (volume-weighted average price, average trade size). Days other than today have
     * no trades.
     */
    String tradeSummary(Request request) {
        Map<String, String> counter = state.counter(request.param("ex"), request.param("sym"));
        if (counter == null) {
            return Tags.error("1", "Unknown counter " + request.param("sym"));
        }
        List<Quotes.Trade> trades = request.param("wrkDy").equals(LocalDate.now().format(WORK_DAY))
                ? state.quotes.trades(counter) : new ArrayList<>();
        boolean byHour = request.param("vT").equalsIgnoreCase("T");
        Map<String, long[]> groups = new TreeMap<>(byHour ? Comparator.<String>naturalOrder()
                : Comparator.comparingDouble(Double::parseDouble));
        Map<String, Double> values = new LinkedHashMap<>();
        long volume = 0;
        double value = 0;
        for (Quotes.Trade trade : trades) {
            String key = byHour ? trade.time.substring(0, 2) : state.quotes.price(counter, trade.price);
            long[] sums = groups.computeIfAbsent(key, k -> new long[3]);
            sums[0] += trade.quantity;
            sums[1]++;
            if (trade.side.equals("B")) {
                sums[2] += trade.quantity;
            }
            values.merge(key, trade.quantity * trade.price, Double::sum);
            volume += trade.quantity;
            value += trade.quantity * trade.price;
        }
        List<Object> data = new ArrayList<>();
        int row = 0;
        for (Map.Entry<String, long[]> group : groups.entrySet()) {
            long[] sums = group.getValue();
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("R", String.valueOf(++row));
            if (byHour) {
                item.put("type", group.getKey() + ":00-" + group.getKey() + ":59");
            } else {
                item.put("price", group.getKey());
            }
            item.put("volume", String.valueOf(sums[0]));
            item.put("volPer", String.format(Locale.ROOT, "%.2f", volume == 0 ? 0 : sums[0] * 100.0 / volume));
            item.put("freq", String.valueOf(sums[1]));
            item.put("sb", String.valueOf(sums[2]));
            item.put("bs", String.valueOf(sums[0] - sums[2]));
            item.put("value", String.format(Locale.ROOT, "%.2f", values.get(group.getKey())));
            data.add(item);
        }
        Map<String, Object> info = new LinkedHashMap<>();
        if (!trades.isEmpty()) {
            Map<String, Object> total = new LinkedHashMap<>();
            total.put(byHour ? "type" : "price", "Total");
            total.put("volume", String.valueOf(volume));
            total.put("volPer", "100.00");
            total.put("freq", String.valueOf(trades.size()));
            total.put("value", String.format(Locale.ROOT, "%.2f", value));
            data.add(total);
            info.put("wap", state.quotes.price(counter, value / volume));
            info.put("ats", String.valueOf(volume / trades.size()));
        }
        return Json.write(Json.obj("data", data, "info", info));
    }
}

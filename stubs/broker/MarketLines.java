// Part of the stand-in broker server (BrokerServer): the data lines of LiveGiver subscriptions by item type (QUOTE,
// INDEX, MD, TL, QTRK, BQ, TOPX, MS), built from the counters of State and the price walk of Quotes.
package broker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MarketLines {
    // Time and sales (TL) and queue tracking (QTRK) rows.
    static final String TRADE_TIME = "12505", TRADE_PRICE = "12506", TRADE_QTY = "12504", TRADE_SIDE = "12508";
    static final String QUEUE_TIME = "12507", QUEUE_BID_QTY = "11402", QUEUE_ASK_QTY = "11602";
    static final String PAGE = "12512", PAGES = "12513";
    // Market summary (MS) rows, one per sector: its code, traded volume and value, and the counts of stocks up,
    // down and unchanged.
    static final String SECTOR = "12404", RISES = "12410", FALLS = "12411", UNCHANGED = "12412";
    /** Rows of a top-X list. */
    static final int TOP = 20;

    private final State state;

    MarketLines(State state) {
        this.state = state;
    }

    /**
     * The line of one subscription (items of one caller id: {item type, exchange, symbol}), or null when it has
     * nothing to send. first is true for the reply to the subscription, false for the updates of later ticks;
     * memo keeps what the subscription has been sent (the newest trade of a TL / QTRK page).
     */
    String line(String callerId, List<String[]> items, boolean first, Map<String, Object> memo) {
        StringBuilder out = new StringBuilder("<P>");
        Quotes.field(out, "I", callerId);
        int length = out.length();
        List<String[]> quotes = new ArrayList<>();
        for (String[] item : items) {
            switch (item[0]) {
                case "QUOTE":
                case "INDEX":
                    quotes.add(item);
                    break;
                case "MD":
                    Map<String, String> counter = state.counter(item[1], item[2]);
                    if (counter != null && !"IDX".equals(counter.get("type"))) {
                        out.append(state.quotes.depth(counter));
                    }
                    break;
                case "TL":
                case "QTRK":
                    trades(out, item, first, memo);
                    break;
                case "BQ":
                    brokerQueue(out, item);
                    break;
                case "TOPX":
                    records(out, item[1], rank(item[1], item[2], null), 0, TOP);
                    break;
                case "MS":
                    summary(out, item[1]);
                    break;
                default:
                    break;
            }
        }
        quotes(out, quotes);
        return out.length() == length ? null : out.append("</P>").toString();
    }

    /**
     * QUOTE / INDEX records, "R" + the item's position as the record id (the app's row ids of a watch list). An
     * INDEX item without a symbol stands for every index of its exchange (of all exchanges when that is empty too);
     * a QUOTE symbol "KEY?page_size" for a page of the screener KEY (see rank) on its exchange.
     */
    private void quotes(StringBuilder out, List<String[]> items) {
        List<Map<String, String>> counters = new ArrayList<>();
        for (String[] item : items) {
            if (item[0].equals("INDEX") && item[2].isEmpty()) {
                for (Map<String, String> counter : state.rows("counters", "type", "IDX")) {
                    if (item[1].isEmpty() || counter.get("exchange").equalsIgnoreCase(item[1])) {
                        counters.add(counter);
                    }
                }
            } else if (item[0].equals("QUOTE") && item[2].contains("?")) {
                int[] page = page(item[2]);
                List<Map<String, String>> ranked = rank(item[1], item[2].substring(0, item[2].indexOf('?')), null);
                int size = page[1] > 0 ? page[1] : ranked.size();
                int from = Math.min(Math.max(0, (page[0] - 1) * size), ranked.size());
                records(out, item[1], ranked, from, size);
            } else {
                counters.add(state.counter(item[1], item[2]));
            }
        }
        boolean any = false;
        for (int k = 0; k < counters.size(); k++) {
            Map<String, String> counter = counters.get(k);
            if (counter == null) {
                continue;
            }
            if (!any) {
                Quotes.field(out, "K", delay(counter.get("exchange")));
                any = true;
            }
            out.append(state.quotes.record(counter, "R" + (k + 1)));
        }
    }

    /** Records "R1".."Rn" of (at most) count counters of a list from index from, led by the exchange's delay mode. */
    private void records(StringBuilder out, String exchange, List<Map<String, String>> counters, int from, int count) {
        count = Math.min(count, counters.size() - from);
        if (count <= 0) {
            return;
        }
        Quotes.field(out, "K", delay(exchange));
        for (int k = 0; k < count; k++) {
            out.append(state.quotes.record(counters.get(from + k), "R" + (k + 1)));
        }
    }

    private String delay(String exchange) {
        Map<String, String> row = state.row("exchanges", "code", exchange);
        return row == null ? "0" : row.get("delay");
    }

    /**
     * The stocks of an exchange ordered by a key: AV most active by volume, VL by value traded, GN top gainers,
     * LS top losers (percent change); any other key keeps the order of the counter list. sector limits them to one
     * sector when given.
     */
    List<Map<String, String>> rank(String exchange, String key, String sector) {
        List<Map<String, String>> stocks = new ArrayList<>();
        for (Map<String, String> counter : state.rows("counters", "exchange", exchange)) {
            if (!"IDX".equals(counter.get("type")) && (sector == null || counter.get("sector").equalsIgnoreCase(sector))) {
                stocks.add(counter);
            }
        }
        Comparator<Map<String, String>> order;
        switch (key) {
            case "AV":
                order = Comparator.comparingDouble(c -> -state.quotes.figure(c, "volume"));
                break;
            case "VL":
                order = Comparator.comparingDouble(c -> -state.quotes.figure(c, "turnover"));
                break;
            case "GN":
                order = Comparator.comparingDouble(c -> -state.quotes.figure(c, "change"));
                break;
            case "LS":
                order = Comparator.comparingDouble(c -> state.quotes.figure(c, "change"));
                break;
            default:
                return stocks;
        }
        stocks.sort(order);
        return stocks;
    }

    /**
     * "CODE?page_size": page 1 is the first, -1 the last, other numbers themselves; {page, size}, size 0 when
     * absent.
     */
    static int[] page(String symbol) {
        String[] parts = symbol.substring(symbol.indexOf('?') + 1).split("_");
        try {
            return new int[]{Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0};
        } catch (NumberFormatException e) {
            return new int[]{1, 0};
        }
    }

    /**
     * A page of the trades, newest first: on the first line "N" records of the page with the page number and the
     * page count and an "<E>" mark; later, on page 1 only, the trades made since as "R" records inserted at the top.
     */
    private void trades(StringBuilder out, String[] item, boolean first, Map<String, Object> memo) {
        String code = item[2].contains("?") ? item[2].substring(0, item[2].indexOf('?')) : item[2];
        Map<String, String> counter = state.counter(item[1], code);
        if (counter == null) {
            return;
        }
        boolean queue = item[0].equals("QTRK");
        List<Quotes.Trade> trades = state.quotes.trades(counter);
        int[] page = page(item[2].contains("?") ? item[2] : "?1_20");
        int size = page[1] > 0 ? page[1] : 20;
        int pages = Math.max(1, (trades.size() + size - 1) / size);
        int current = page[0] == -1 ? pages : Math.max(1, Math.min(page[0], pages));
        String memoKey = item[0] + ":" + item[1] + ":" + item[2];
        if (first) {
            memo.put(memoKey, trades.isEmpty() ? null : trades.get(0));
            out.append("<E>");
            for (int i = (current - 1) * size; i < Math.min(trades.size(), current * size); i++) {
                Quotes.field(out, "N", String.valueOf(i + 1));
                trade(out, counter, trades.get(i), queue);
            }
            Quotes.field(out, PAGE, String.valueOf(current));
            Quotes.field(out, PAGES, String.valueOf(pages));
        } else if (current == 1) {
            Object newest = memo.get(memoKey);
            int fresh = newest == null ? trades.size() : trades.indexOf(newest);
            for (int i = (fresh < 0 ? trades.size() : fresh) - 1; i >= 0; i--) {
                Quotes.field(out, "R", "T1");
                trade(out, counter, trades.get(i), queue);
            }
            if (!trades.isEmpty()) {
                memo.put(memoKey, trades.get(0));
            }
        }
    }

    private void trade(StringBuilder out, Map<String, String> counter, Quotes.Trade trade, boolean queue) {
        if (queue) {
            Quotes.field(out, QUEUE_TIME, trade.time);
            Quotes.field(out, Quotes.BID, state.quotes.price(counter, trade.bid));
            Quotes.field(out, Quotes.BID_QTY, String.valueOf(trade.bidQuantity));
            Quotes.field(out, QUEUE_BID_QTY, String.valueOf(Math.max(1, trade.bidQuantity / Long.parseLong(counter.get("lot")) / 10)));
            Quotes.field(out, TRADE_QTY, String.valueOf(trade.quantity));
            Quotes.field(out, TRADE_PRICE, state.quotes.price(counter, trade.price));
            Quotes.field(out, TRADE_SIDE, trade.side);
            Quotes.field(out, Quotes.ASK, state.quotes.price(counter, trade.ask));
            Quotes.field(out, Quotes.ASK_QTY, String.valueOf(trade.askQuantity));
            Quotes.field(out, QUEUE_ASK_QTY, String.valueOf(Math.max(1, trade.askQuantity / Long.parseLong(counter.get("lot")) / 10)));
        } else {
            Quotes.field(out, TRADE_TIME, trade.time);
            Quotes.field(out, TRADE_PRICE, state.quotes.price(counter, trade.price));
            Quotes.field(out, TRADE_QTY, String.valueOf(trade.quantity));
            Quotes.field(out, TRADE_SIDE, trade.side);
        }
    }

    /**
     * Broker queue "<D><BQB V=ids><BQA V=ids></D>": eight whitespace-separated broker ids a side ("-" for an
     * empty place), drawn from the brokers section by the walk.
     */
    private void brokerQueue(StringBuilder out, String[] item) {
        Map<String, String> counter = state.counter(item[1], item[2]);
        List<Map<String, String>> brokers = state.rows("brokers");
        if (counter == null || brokers.isEmpty()) {
            return;
        }
        out.append("<D>");
        Quotes.field(out, "BQB", brokerIds(counter, brokers, 0));
        Quotes.field(out, "BQA", brokerIds(counter, brokers, 1));
        out.append("</D>");
    }

    private String brokerIds(Map<String, String> counter, List<Map<String, String>> brokers, int side) {
        StringBuilder ids = new StringBuilder();
        int tick = state.quotes.tick();
        for (int i = 0; i < 8; i++) {
            int pick = Math.floorMod((counter.get("code") + side + i).hashCode() + tick * (i + 1), brokers.size() + 2);
            ids.append(i == 0 ? "" : " ").append(pick < brokers.size() ? brokers.get(pick).get("id") : "-");
        }
        return ids.toString();
    }

    /** Market summary of an exchange: one "R" record per sector of its stocks. */
    private void summary(StringBuilder out, String exchange) {
        boolean any = false;
        for (Map<String, String> sector : state.rows("sectors", "exchange", exchange)) {
            List<Map<String, String>> stocks = rank(exchange, "", sector.get("code"));
            if (stocks.isEmpty()) {
                continue;
            }
            if (!any) {
                Quotes.field(out, "K", delay(exchange));
                any = true;
            }
            double volume = 0, value = 0;
            int rises = 0, falls = 0, unchanged = 0;
            for (Map<String, String> stock : stocks) {
                volume += state.quotes.figure(stock, "volume");
                value += state.quotes.figure(stock, "turnover");
                double change = state.quotes.figure(stock, "change");
                if (change > 0.0001) {
                    rises++;
                } else if (change < -0.0001) {
                    falls++;
                } else {
                    unchanged++;
                }
            }
            Quotes.field(out, "R", sector.get("code"));
            Quotes.field(out, SECTOR, sector.get("code"));
            Quotes.field(out, Quotes.VOLUME, String.format(Locale.ROOT, "%.0f", volume));
            Quotes.field(out, Quotes.TURNOVER, String.format(Locale.ROOT, "%.2f", value));
            Quotes.field(out, RISES, String.valueOf(rises));
            Quotes.field(out, FALLS, String.valueOf(falls));
            Quotes.field(out, UNCHANGED, String.valueOf(unchanged));
        }
    }
}

// Part of the stand-in broker server (BrokerServer): the field ids of quote records and the prices, which move by a
// fixed walk (a function of counter and tick number, no randomness) that the ticker advances every tick; each tick
// is one trade per stock (kept for time and sales, queue tracking and trade summaries), and the market depth and
// queues are derived from the walk.
package broker;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Quotes {
    // Field ids (FIDs) of QUOTE / INDEX records on the LiveGiver stream and in snapshots. The app maps each to a
    // StockCounter property through its bundled table fid_map (view 11_0_1 and the table views), which must use these
    // numbers. Named in the app's code: 2001, 12402, 12405, 3031 (colouring), 12400 (percent), 12407 (amount),
    // 12415 (arrow), 114/116 and 11401/11601 (bid/ask columns); the others are this server's choice.
    static final String CODE = "2001";        // stockCode
    static final String NAME = "12402";       // stockName
    static final String EXCHANGE = "12405";   // exchCode
    static final String REF_PRICE = "3031";   // refPrice: previous close, changes are coloured against it
    static final String LAST = "3001";        // lastDone
    static final String CHANGE = "3002";      // absChange
    static final String CHANGE_PCT = "12400"; // percChange
    static final String OPEN = "3003";        // open
    static final String HIGH = "3004";        // dayHigh
    static final String LOW = "3005";         // dayLow
    static final String BID = "114";          // buyValue (stocks only)
    static final String BID_QTY = "11401";    // buyVol (stocks only)
    static final String ASK = "116";          // sellValue (stocks only)
    static final String ASK_QTY = "11601";    // sellVol (stocks only)
    static final String VOLUME = "12401";     // volume
    static final String TURNOVER = "12407";   // value
    static final String UP_DOWN = "12415";    // updown: 1 up, 2 down, 0 unchanged since the previous tick
    static final String CURRENCY = "12403";   // ccy
    static final String LOT = "12406";        // lotSize
    static final String REMARK = "2014";      // remark: CIRB while the counter is in a circuit-breaker cooling-off
    static final String UPPER_LIMIT = "12416"; // upperLimitPrice: reference price + limit_pct
    static final String LOWER_LIMIT = "12417"; // lowerLimitPrice: reference price - limit_pct
    static final String CB_START = "12418";   // cbStartTime HHmm of the latest cooling-off
    static final String CB_END = "12419";     // cbEndTime HHmm of the latest cooling-off
    // Market depth (MD) fields: a three-digit key followed by the level number (1 = best), e.g. 1142.
    static final String MD_BID = "114", MD_BID_QTY = "115", MD_ASK = "116", MD_ASK_QTY = "117";
    static final String MD_BID_ORDERS = "144", MD_ASK_ORDERS = "145"; // orders at the level (the depth shows them in brackets)
    static final String BID_QUEUE = "12528";  // bid queue "qty|qty|-1|qty|..."; "-N" starts the orders of level N+1
    static final String ASK_QUEUE = "12529";  // ask queue, "+N" markers
    static final int DEPTH_LEVELS = 5;

    /** One trade of the walk: a tick's volume at its price, with the best bid and ask at that moment. */
    static final class Trade {
        final String time;
        final double price, bid, ask;
        final long quantity, bidQuantity, askQuantity;
        final String side;

        Trade(String time, double price, long quantity, String side, double bid, long bidQuantity, double ask,
              long askQuantity) {
            this.time = time;
            this.price = price;
            this.quantity = quantity;
            this.side = side;
            this.bid = bid;
            this.bidQuantity = bidQuantity;
            this.ask = ask;
            this.askQuantity = askQuantity;
        }
    }

    /** The running figures of one counter for the day. */
    private static final class Day {
        double open, last, previous, high, low, turnover;
        long volume;
        /** Newest first, at most MAX_TRADES. */
        final LinkedList<Trade> trades = new LinkedList<>();
        String cbStart = "", cbEnd = "";
        boolean coolingOff;
    }

    private static final int MAX_TRADES = 500;

    private final State state;
    /** Keyed by "EXCHANGE:CODE". */
    private final Map<String, Day> days = new HashMap<>();
    private int tick;

    Quotes(State state) {
        this.state = state;
        for (Map<String, String> counter : state.rows("counters")) {
            Day day = new Day();
            day.open = day.last = day.previous = day.high = day.low = price(counter, 0);
            days.put(key(counter), day);
        }
    }

    synchronized int tick() {
        return tick;
    }

    /** The counter's last price. */
    synchronized double last(Map<String, String> counter) {
        return days.get(key(counter)).last;
    }

    /** Moves every counter one tick along its walk. */
    synchronized void advance() {
        tick++;
        LocalTime now = LocalTime.now();
        for (Map<String, String> counter : state.rows("counters")) {
            Day day = days.get(key(counter));
            day.previous = day.last;
            day.last = price(counter, tick);
            day.high = Math.max(day.high, day.last);
            day.low = Math.min(day.low, day.last);
            long lots = 1 + Math.floorMod(mix(counter.get("code"), tick), 20);
            long quantity = lots * Long.parseLong(counter.get("lot"));
            day.volume += quantity;
            day.turnover += quantity * day.last;
            if (!"IDX".equals(counter.get("type"))) {
                double step = step(counter, day.last);
                long lot = Long.parseLong(counter.get("lot"));
                day.trades.addFirst(new Trade(now.format(TIME), day.last, quantity, day.last >= day.previous ? "B" : "S",
                        day.last - step, bidQuantity(counter, lot, 1), day.last + step, askQuantity(counter, lot, 1)));
                if (day.trades.size() > MAX_TRADES) {
                    day.trades.removeLast();
                }
            }
            // A cooling-off starts when the price moves cb_pct away from the reference and lasts five minutes of
            // the clock or until the price comes back.
            double reference = Double.parseDouble(counter.get("price"));
            boolean out = Math.abs(day.last - reference) / reference * 100 >= Double.parseDouble(state.setting("cb_pct", "2"));
            if (out && !day.coolingOff) {
                day.cbStart = now.format(HOUR_MINUTE);
                day.cbEnd = now.plusMinutes(5).format(HOUR_MINUTE);
            }
            day.coolingOff = out;
        }
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");
    private static final DateTimeFormatter HOUR_MINUTE = DateTimeFormatter.ofPattern("HHmm");

    private long bidQuantity(Map<String, String> counter, long lot, int level) {
        return lot * (1 + Math.floorMod(mix(counter.get("code"), tick + 2 * level - 1), 50));
    }

    private long askQuantity(Map<String, String> counter, long lot, int level) {
        return lot * (1 + Math.floorMod(mix(counter.get("code"), tick + 2 * level), 50));
    }

    /**
     * The walk: two slow waves around the seed's open price (its reference price when it has none), phase set by the
     * code, rounded to the price step.
     */
    double price(Map<String, String> counter, int t) {
        double start = Double.parseDouble(counter.get(counter.getOrDefault("open", "").isEmpty() ? "price" : "open"));
        double phase = Math.floorMod(counter.get("code").hashCode(), 628) / 100.0;
        double raw = start * (1 + 0.015 * StrictMath.sin(t / 5.0 + phase) + 0.01 * StrictMath.sin(t / 13.0 + 2 * phase));
        double step = step(counter, raw);
        return Math.round(raw / step) * step;
    }

    private static long mix(String code, int t) {
        long x = code.hashCode() * 31L + t;
        x = (x ^ (x >>> 17)) * 0x9E3779B97F4A7C15L;
        return x ^ (x >>> 29);
    }

    /** The price step of the counter's bid_table rows for this price (the first range bound not below it). */
    double step(Map<String, String> counter, double price) {
        double step = 0.01;
        double bound = Double.MAX_VALUE;
        for (Map<String, String> row : state.rows("bid_table", "exchange", counter.get("exchange"))) {
            double upper = Double.parseDouble(row.get("range"));
            if (row.get("mbs").equalsIgnoreCase(counter.get("mbs")) && price <= upper && upper < bound) {
                bound = upper;
                step = Double.parseDouble(row.get("value"));
            }
        }
        return step;
    }

    static String key(Map<String, String> counter) {
        return counter.get("exchange") + ":" + counter.get("code");
    }

    /** A price with as many decimals as the step at the seed price (at least two). */
    String money(Map<String, String> counter, double value) {
        String step = String.valueOf(step(counter, Double.parseDouble(counter.get("price"))));
        int places = Math.max(2, step.length() - step.indexOf('.') - 1);
        return String.format(Locale.ROOT, "%." + places + "f", value);
    }

    /** One record of a QUOTE / INDEX line: "<R V=id><fid V=value>..." without the enclosing tags. */
    synchronized String record(Map<String, String> counter, String recordId) {
        Day day = days.get(key(counter));
        double reference = Double.parseDouble(counter.get("price"));
        double change = day.last - reference;
        Map<String, String> exchange = state.row("exchanges", "code", counter.get("exchange"));
        StringBuilder out = new StringBuilder();
        field(out, "R", recordId);
        field(out, CODE, counter.get("code"));
        field(out, NAME, counter.get("name"));
        field(out, EXCHANGE, counter.get("exchange"));
        field(out, REF_PRICE, money(counter, reference));
        field(out, LAST, money(counter, day.last));
        field(out, CHANGE, money(counter, change));
        field(out, CHANGE_PCT, String.format(Locale.ROOT, "%.2f", change / reference * 100));
        field(out, OPEN, money(counter, day.open));
        field(out, HIGH, money(counter, day.high));
        field(out, LOW, money(counter, day.low));
        if (!"IDX".equals(counter.get("type"))) {
            double step = step(counter, day.last);
            long lot = Long.parseLong(counter.get("lot"));
            field(out, BID, money(counter, day.last - step));
            field(out, BID_QTY, Long.toString(bidQuantity(counter, lot, 1)));
            field(out, ASK, money(counter, day.last + step));
            field(out, ASK_QTY, Long.toString(askQuantity(counter, lot, 1)));
        }
        field(out, VOLUME, Long.toString(day.volume));
        field(out, TURNOVER, String.format(Locale.ROOT, "%.2f", day.turnover));
        field(out, UP_DOWN, day.last > day.previous ? "1" : day.last < day.previous ? "2" : "0");
        field(out, CURRENCY, exchange == null ? "" : exchange.get("currency"));
        field(out, LOT, counter.get("lot"));
        double limit = Double.parseDouble(state.setting("limit_pct", "10")) / 100;
        field(out, REMARK, day.coolingOff ? "CIRB" : "");
        field(out, UPPER_LIMIT, money(counter, reference * (1 + limit)));
        field(out, LOWER_LIMIT, money(counter, reference * (1 - limit)));
        field(out, CB_START, day.cbStart);
        field(out, CB_END, day.cbEnd);
        return out.toString();
    }

    /**
     * The market depth of a stock as "<D><1141 V=...>...</D>": DEPTH_LEVELS price steps either side of the last
     * price with their quantities and order counts, and the bid and ask queues split into those orders.
     */
    synchronized String depth(Map<String, String> counter) {
        Day day = days.get(key(counter));
        long lot = Long.parseLong(counter.get("lot"));
        double step = step(counter, day.last);
        StringBuilder out = new StringBuilder("<D>");
        StringBuilder bidQueue = new StringBuilder();
        StringBuilder askQueue = new StringBuilder();
        for (int level = 1; level <= DEPTH_LEVELS; level++) {
            long bidQuantity = bidQuantity(counter, lot, level);
            long askQuantity = askQuantity(counter, lot, level);
            int bidOrders = orders(bidQuantity, lot);
            int askOrders = orders(askQuantity, lot);
            field(out, MD_BID + level, money(counter, day.last - level * step));
            field(out, MD_BID_QTY + level, Long.toString(bidQuantity));
            field(out, MD_BID_ORDERS + level, Integer.toString(bidOrders));
            field(out, MD_ASK + level, money(counter, day.last + level * step));
            field(out, MD_ASK_QTY + level, Long.toString(askQuantity));
            field(out, MD_ASK_ORDERS + level, Integer.toString(askOrders));
            queue(bidQueue, level == 1 ? null : "-" + (level - 1), bidQuantity, bidOrders, lot);
            queue(askQueue, level == 1 ? null : "+" + (level - 1), askQuantity, askOrders, lot);
        }
        field(out, BID_QUEUE, bidQueue.toString());
        field(out, ASK_QUEUE, askQueue.toString());
        return out.append("</D>").toString();
    }

    /** Orders making up a quantity: one per ten lots, at least one. */
    private static int orders(long quantity, long lot) {
        return (int) Math.max(1, quantity / lot / 10);
    }

    /** Appends a level's marker and its orders' quantities (whole lots, the last one takes the rest). */
    private static void queue(StringBuilder out, String marker, long quantity, int orders, long lot) {
        if (marker != null) {
            out.append(out.length() == 0 ? "" : "|").append(marker);
        }
        long each = quantity / lot / orders * lot;
        for (int i = 0; i < orders; i++) {
            long part = i == orders - 1 ? quantity - each * (orders - 1) : each;
            out.append(out.length() == 0 ? "" : "|").append(part);
        }
    }

    /** The trades of the day so far, newest first. */
    synchronized List<Trade> trades(Map<String, String> counter) {
        return new ArrayList<>(days.get(key(counter)).trades);
    }

    /** A figure of the day for rankings and summaries: last, change (percent), volume or turnover. */
    synchronized double figure(Map<String, String> counter, String name) {
        Day day = days.get(key(counter));
        double reference = Double.parseDouble(counter.get("price"));
        switch (name) {
            case "change":
                return (day.last - reference) / reference * 100;
            case "volume":
                return day.volume;
            case "turnover":
                return day.turnover;
            default:
                return day.last;
        }
    }

    /** A price of the counter with the decimals of its price step. */
    String price(Map<String, String> counter, double value) {
        return money(counter, value);
    }

    static void field(StringBuilder out, String name, String value) {
        out.append('<').append(name).append(" V=").append(value).append('>');
    }
}

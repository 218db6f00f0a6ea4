// Part of the stand-in broker server (BrokerServer): the field ids of quote records and the prices, which move by a
// fixed walk (a function of counter and tick number, no randomness) that the ticker advances every tick.
package broker;

import java.util.HashMap;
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

    /** The running figures of one counter for the day. */
    private static final class Day {
        double open, last, previous, high, low, turnover;
        long volume;
    }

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

    /** The counter's current price on the walk. */
    synchronized double last(Map<String, String> counter) {
        return days.get(key(counter)).last;
    }

    /** Moves every counter one tick along its walk. */
    synchronized void advance() {
        tick++;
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
        }
    }

    /** The walk: two slow waves around the seed price, phase set by the code, rounded to the price step. */
    double price(Map<String, String> counter, int t) {
        double start = Double.parseDouble(counter.get("price"));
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
    private String money(Map<String, String> counter, double value) {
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
            field(out, BID_QTY, Long.toString(lot * (1 + Math.floorMod(mix(counter.get("code"), tick + 1), 50))));
            field(out, ASK, money(counter, day.last + step));
            field(out, ASK_QTY, Long.toString(lot * (1 + Math.floorMod(mix(counter.get("code"), tick + 2), 50))));
        }
        field(out, VOLUME, Long.toString(day.volume));
        field(out, TURNOVER, String.format(Locale.ROOT, "%.2f", day.turnover));
        field(out, UP_DOWN, day.last > day.previous ? "1" : day.last < day.previous ? "2" : "0");
        field(out, CURRENCY, exchange == null ? "" : exchange.get("currency"));
        field(out, LOT, counter.get("lot"));
        return out.toString();
    }

    static void field(StringBuilder out, String name, String value) {
        out.append('<').append(name).append(" V=").append(value).append('>');
    }
}

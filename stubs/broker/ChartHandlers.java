// Part of the stand-in broker server (BrokerServer): chart history, built from the counters' price walk as the gzip CSV
// the chart code reads (header line, then date,open,high,low,close,volume per row, oldest first).
package broker;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

final class ChartHandlers {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final State state;

    ChartHandlers(State state) {
        this.state = state;
    }

    /**
     * hdata.php?symbol=&ftype=&delay=: ftype 0 one day of 5-minute points, 5 one week of hourly points, else 3 years of
     * days (at most the days the seed's [chart_history] keeps for the counter; 0 = no history at all).
     */
    String history(Request request) throws Exception {
        Map<String, String> counter = counterFor(request.param("symbol"));
        StringBuilder csv = new StringBuilder("date,open,high,low,close,volume\n");
        Map<String, String> kept = counter == null ? null : state.rows("chart_history", "code", counter.get("code")).stream()
                .filter(row -> row.get("exchange").equalsIgnoreCase(counter.get("exchange"))).findFirst().orElse(null);
        int days = kept == null ? Integer.MAX_VALUE : Integer.parseInt(kept.get("days"));
        if (counter != null && days > 0) {
            int ftype = request.intParam("ftype");
            int points = ftype == 0 ? 96 : ftype == 5 ? 40 : Math.min(3 * 365, days);
            int now = state.quotes.tick();
            LocalDateTime start = LocalDate.now().atTime(9, 0);
            for (int i = 0; i < points; i++) {
                int t = now - (points - i);
                double open = state.quotes.price(counter, t);
                double close = state.quotes.price(counter, t + 1);
                double high = Math.max(open, close) + state.quotes.step(counter, close);
                double low = Math.max(0, Math.min(open, close) - state.quotes.step(counter, close));
                long volume = Long.parseLong(counter.get("lot")) * (10 + Math.floorMod(counter.get("code").hashCode() + i * 7, 90));
                String date = ftype == 0 ? start.plusMinutes(5L * i).format(MINUTE)
                        : ftype == 5 ? start.minusDays(6).plusHours(i % 8 + 24L * (i / 8)).format(MINUTE)
                        : LocalDate.now().minusDays(points - 1 - i).format(DAY);
                csv.append(date).append(',').append(open).append(',').append(high).append(',').append(low)
                        .append(',').append(close).append(',').append(volume).append('\n');
            }
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(csv.toString().getBytes(StandardCharsets.UTF_8));
        }
        byte[] body = zipped.toByteArray();
        request.exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        request.exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = request.exchange.getResponseBody()) {
            out.write(body);
        }
        return null;
    }

    /** The chart symbol is the counter code, optionally followed by "." and an exchange suffix. */
    private Map<String, String> counterFor(String symbol) {
        String code = symbol.contains(".") ? symbol.substring(0, symbol.indexOf('.')) : symbol;
        for (Map<String, String> counter : state.rows("counters")) {
            if (counter.get("code").equalsIgnoreCase(code)) {
                return counter;
            }
        }
        return null;
    }
}

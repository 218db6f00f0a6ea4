// Part of the stand-in broker server (BrokerServer): the global indices of the dashboard.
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

    private static String amount(double value) {
        return String.format(Locale.ROOT, "%,.2f", value);
    }

    private static String percent(double part, double whole) {
        return whole == 0 ? "0.00" : String.format(Locale.ROOT, "%.2f", part / whole * 100);
    }
}

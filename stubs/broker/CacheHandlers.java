// Part of the stand-in broker server (BrokerServer): the reference data the app caches while logging in (counter
// lists, cache tables, watch list counters).
package broker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CacheHandlers {
    private final State state;

    CacheHandlers(State state) {
        this.state = state;
    }

    /**
     * DIMT_GetUpdCounterList_3: nE<i> exchange, start_dt<i> last update the app holds ("null" = none). Counters
     * changed since then: the whole list when the app's copy is older than the seed, else empty D/I delta lists.
     * A whole list needs more than three keys (CounterCache reads it only then), hence COUNT.
     */
    String counterList(Request request) {
        Map<String, Object> reply = new LinkedHashMap<>();
        for (Map.Entry<String, String> param : request.params.entrySet()) {
            if (!param.getKey().matches("nE\\d+") || state.row("exchanges", "code", param.getValue()) == null) {
                continue;
            }
            String exchange = param.getValue();
            String since = request.param("start_dt" + param.getKey().substring(2));
            String reload = state.setting("counter_reload_seconds");
            if (since.matches("\\d{14}") && since.compareTo(state.loadedAt) >= 0) {
                Map<String, Object> none = Json.obj("COUNTERS", new ArrayList<>());
                reply.put(exchange, Json.obj("LUpdDT", state.loadedAt, "TimeToNxRld", reload, "D", none, "I", none));
            } else {
                List<Object> counters = new ArrayList<>();
                for (Map<String, String> counter : state.rows("counters", "exchange", exchange)) {
                    counters.add(counterRow(counter));
                }
                reply.put(exchange, Json.obj("LUpdDT", state.loadedAt, "TimeToNxRld", reload,
                        "COUNT", counters.size(), "COUNTERS", counters));
            }
        }
        return Json.write(reply);
    }

    /**
     * A row of the app's counter table: code, name, lot_size, mbs_type, security_type, group_id (sector), col_1
     * ("0" = stock, streamed as QUOTE; else index), col_2, col_3 (currency).
     */
    private List<Object> counterRow(Map<String, String> counter) {
        Map<String, String> exchange = state.row("exchanges", "code", counter.get("exchange"));
        return Arrays.asList(counter.get("code"), counter.get("name"), counter.get("lot"), counter.get("mbs"),
                counter.get("type"), counter.get("sector"), "IDX".equals(counter.get("type")) ? "1" : "0", "",
                exchange.get("currency"));
    }

    /**
     * SLMT_GetTableCache_3: table<i> server table names (CACHEVERSION of the login). BID_TABLE rows go to bid_table,
     * SECTOR to reserved_table_5 ({exchange:{sector code:name}}); other names are version markers with no rows.
     */
    String tableCache(Request request) {
        Map<String, Object> reply = new LinkedHashMap<>();
        for (Map.Entry<String, String> param : request.params.entrySet()) {
            if (!param.getKey().matches("table\\d+")) {
                continue;
            }
            List<Object> rows = new ArrayList<>();
            if (param.getValue().equals("BID_TABLE")) {
                for (Map<String, String> row : state.rows("bid_table")) {
                    rows.add(Arrays.asList(row.get("exchange"), row.get("range"), row.get("value"), row.get("mbs")));
                }
            } else if (param.getValue().equals("SECTOR")) {
                Map<String, Object> sectors = new LinkedHashMap<>();
                for (Map<String, String> row : state.rows("sectors")) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> names = (Map<String, Object>) sectors.computeIfAbsent(row.get("exchange"),
                            k -> new LinkedHashMap<String, Object>());
                    names.put(row.get("code"), row.get("name"));
                }
                rows.add(sectors);
            }
            reply.put(param.getValue(), rows);
        }
        return Json.write(reply);
    }

    /**
     * SLMT_WatchList_CTR_3: wId "" = all the user's lists, else a comma list of ids. Rows are [list id, counter id
     * (position in the seed), exchange, code, position in the list]; WatchList names every list of the user when all
     * are asked for (the app then rebuilds its lists from it; for some lists it only replaces their counters).
     */
    String watchListCounters(Request request) {
        String user = request.session.user.get("id");
        List<String> wanted = State.list(request.param("wId"));
        List<Object> rows = new ArrayList<>();
        List<Object> lists = new ArrayList<>();
        for (State.WatchList list : state.watchLists(user)) {
            lists.add(list.entry(false));
            if (!wanted.isEmpty() && !wanted.contains(list.id)) {
                continue;
            }
            rows.addAll(WatchListHandlers.rows(state, list));
        }
        return Json.write(wanted.isEmpty() ? Json.obj("WatchList_CTR", rows, "WatchList", lists) : Json.obj("WatchList_CTR", rows));
    }
}

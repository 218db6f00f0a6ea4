// Part of the stand-in broker server (BrokerServer): the user's watch lists: add, delete and rename a list, set the
// counters of a list, and set the lists that hold a counter.
package broker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class WatchListHandlers {
    private final State state;

    WatchListHandlers(State state) {
        this.state = state;
    }

    /** The rows of a list as the app stores them: [list id, counter id (position in the seed), exchange, code, position]. */
    static List<Object> rows(State state, State.WatchList list) {
        List<Map<String, String>> allCounters = state.rows("counters");
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.counters.size(); i++) {
            String[] key = list.counters.get(i).split(":", 2);
            Map<String, String> counter = key.length == 2 ? state.counter(key[0], key[1]) : null;
            if (counter != null) {
                rows.add(Arrays.asList(list.id, String.valueOf(allCounters.indexOf(counter) + 1),
                        counter.get("exchange"), counter.get("code"), String.valueOf(i + 1)));
            }
        }
        return rows;
    }

    private State.WatchList find(Request request, String id) {
        for (State.WatchList list : state.watchLists(request.session.user.get("id"))) {
            if (list.id.equals(id)) {
                return list;
            }
        }
        return null;
    }

    /**
     * SLMT_WatchList_Edit_3: act=ADD with wName (the new list's id comes back as nID), act=DEL with wId, act=RN with
     * wId and wName. Names are unique per user (ignoring case); max_wl caps the number of lists.
     */
    String edit(Request request) {
        String user = request.session.user.get("id");
        String name = request.param("wName").trim();
        synchronized (state) {
            List<State.WatchList> lists = state.watchLists(user);
            State.WatchList list = find(request, request.param("wId"));
            switch (request.param("act")) {
                case "ADD":
                    if (name.isEmpty() || sameName(lists, name, null)) {
                        return Tags.error("WL_EDITOR_NAME_SAME", "A watch list with this name already exists.");
                    }
                    if (lists.size() >= Integer.parseInt(state.setting("max_wl", "5"))) {
                        return Tags.error("WL_EDITOR_MAX", "No more watch lists can be added.");
                    }
                    int id = 0;
                    for (State.WatchList other : state.watchLists) {
                        id = Math.max(id, Integer.parseInt(other.id));
                    }
                    list = new State.WatchList(String.valueOf(id + 1), user, name, new ArrayList<>(), State.now());
                    state.watchLists.add(list);
                    return new Tags("D").add("nID", list.id).add("RC", "0").toString();
                case "DEL":
                    if (list == null) {
                        return Tags.error("1", "Unknown watch list.");
                    }
                    state.watchLists.remove(list);
                    return new Tags("D").add("RC", "0").toString();
                case "RN":
                    if (list == null) {
                        return Tags.error("1", "Unknown watch list.");
                    }
                    if (name.isEmpty() || sameName(lists, name, list)) {
                        return Tags.error("WL_EDITOR_NAME_SAME", "A watch list with this name already exists.");
                    }
                    list.name = name;
                    list.updated = State.now();
                    return new Tags("D").add("RC", "0").toString();
                default:
                    return Tags.error("1", "Unknown action " + request.param("act"));
            }
        }
    }

    private static boolean sameName(List<State.WatchList> lists, String name, State.WatchList except) {
        for (State.WatchList list : lists) {
            if (list != except && list.name.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * SLMT_WatchList_SynWL_3: wId, allCtr the list's counters in their new order ("flag:EXCHANGE:CODE,...", flag
     * N, upd or add), delCtr counters removed ("EXCHANGE:CODE,..."). Unknown counters are dropped, max_wl_ctr
     * caps the list. Replies the list's rows.
     */
    String syncList(Request request) {
        synchronized (state) {
            State.WatchList list = find(request, request.param("wId"));
            if (list == null) {
                return Tags.error("1", "Unknown watch list.");
            }
            List<String> removed = new ArrayList<>();
            for (String entry : State.list(request.param("delCtr"))) {
                removed.add(entry.toUpperCase());
            }
            List<String> counters = new ArrayList<>();
            for (String entry : State.list(request.param("allCtr"))) {
                String[] parts = entry.split(":", 3);
                if (parts.length == 3 && state.counter(parts[1], parts[2]) != null) {
                    Map<String, String> counter = state.counter(parts[1], parts[2]);
                    String key = counter.get("exchange") + ":" + counter.get("code");
                    if (!removed.contains(key.toUpperCase()) && !counters.contains(key)) {
                        counters.add(key);
                    }
                }
            }
            if (counters.size() > Integer.parseInt(state.setting("max_wl_ctr", "30"))) {
                return Tags.error("WL_MAX_COUNTER", "The watch list is full.");
            }
            list.counters.clear();
            list.counters.addAll(counters);
            list.countersUpdated = State.now();
            return Json.write(Json.obj("WatchList_CTR", rows(state, list)));
        }
    }

    /**
     * SLMT_WatchList_SynCtr_3: sym, ex, wId the comma list of the user's lists that are to hold the counter (empty
     * = none): the counter is appended to those lacking it and removed from the others. Replies every list's rows.
     */
    String syncCounter(Request request) {
        synchronized (state) {
            Map<String, String> counter = state.counter(request.param("ex"), request.param("sym"));
            if (counter == null) {
                return Tags.error("1", "Unknown counter.");
            }
            String key = counter.get("exchange") + ":" + counter.get("code");
            List<String> wanted = State.list(request.param("wId"));
            List<Object> rows = new ArrayList<>();
            for (State.WatchList list : state.watchLists(request.session.user.get("id"))) {
                boolean holds = list.counters.contains(key);
                if (wanted.contains(list.id) && !holds) {
                    if (list.counters.size() >= Integer.parseInt(state.setting("max_wl_ctr", "30"))) {
                        return Tags.error("WL_MAX_COUNTER", "The watch list is full.");
                    }
                    list.counters.add(key);
                    list.countersUpdated = State.now();
                } else if (!wanted.contains(list.id) && holds) {
                    list.counters.remove(key);
                    list.countersUpdated = State.now();
                }
                rows.addAll(rows(state, list));
            }
            return Json.write(Json.obj("WatchList_CTR", rows));
        }
    }
}

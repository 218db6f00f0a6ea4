// Part of the stand-in broker server (BrokerServer): the user's price alerts (query, add or change, delete).
package broker;

import java.util.LinkedHashMap;
import java.util.Map;

final class AlertHandlers {
    private final State state;

    AlertHandlers(State state) {
        this.state = state;
    }

    /**
     * SLMT_AlertCriteria_3. mode=query: the user's alerts, "<D><acid V=><name V=><code V=><exch V=><type V=>
     * <val V=><status V=>...</D>" (type = alert type + frequency letter, e.g. HPO). mode=update: a=u adds (acid
     * empty) or changes an alert (code, xchg, type, val), a=d deletes acid. A value must be a number above zero, and
     * max_alerts caps the number of alerts.
     */
    String criteria(Request request) {
        String user = request.session.user.get("id");
        synchronized (state) {
            if (request.param("mode").equals("query")) {
                Tags reply = new Tags("D");
                for (Map<String, String> alert : state.rows("alerts", "user", user)) {
                    Map<String, String> counter = state.counter(alert.get("exchange"), alert.get("code"));
                    reply.add("acid", alert.get("id"))
                            .add("name", counter == null ? alert.get("code") : counter.get("name"))
                            .add("code", alert.get("code"))
                            .add("exch", alert.get("exchange"))
                            .add("type", alert.get("type"))
                            .add("val", alert.get("value"))
                            .add("status", alert.get("status"));
                }
                return reply.add("RC", "0").toString();
            }
            if (!request.param("mode").equals("update")) {
                return Tags.error("1", "Unknown mode " + request.param("mode"));
            }
            Map<String, String> alert = null;
            for (Map<String, String> row : state.rows("alerts", "user", user)) {
                if (row.get("id").equals(request.param("acid"))) {
                    alert = row;
                }
            }
            if (request.param("a").equals("d")) {
                if (alert == null) {
                    return Tags.error("1", "Unknown alert.");
                }
                state.rows("alerts").remove(alert);
                return new Tags("D").add("RC", "0").toString();
            }
            double value;
            try {
                value = Double.parseDouble(request.param("val"));
            } catch (NumberFormatException e) {
                value = 0;
            }
            if (value <= 0) {
                return Tags.error("MESG_SETCRITERIA_NUM_ERROR", "Please enter a value above zero.");
            }
            if (state.counter(request.param("xchg"), request.param("code")) == null || request.param("type").length() < 2) {
                return Tags.error("1", "Unknown counter or alert type.");
            }
            if (alert == null) {
                if (state.rows("alerts", "user", user).size() >= Integer.parseInt(state.setting("max_alerts", "20"))) {
                    return Tags.error("MESG_SETCRITERIA_MAX_ERROR", "No more alerts can be set.");
                }
                int id = 0;
                for (Map<String, String> row : state.rows("alerts")) {
                    id = Math.max(id, Integer.parseInt(row.get("id")));
                }
                alert = new LinkedHashMap<>();
                alert.put("user", user);
                alert.put("id", String.valueOf(id + 1));
                alert.put("status", "A");
                state.add("alerts", alert);
            }
            alert.put("exchange", request.param("xchg"));
            alert.put("code", request.param("code"));
            alert.put("type", request.param("type"));
            alert.put("value", request.param("val"));
            return new Tags("D").add("acid", alert.get("id")).add("RC", "0").toString();
        }
    }
}

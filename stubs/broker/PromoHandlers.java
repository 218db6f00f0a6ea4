// Part of the stand-in broker server (BrokerServer): loyalty promotions (the login's LOYALTY list, checking and
// redeeming an offer).
package broker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class PromoHandlers {
    private final State state;
    /** "user:prod" of every redeemed offer. */
    final Set<String> redeemed = ConcurrentHashMap.newKeySet();

    PromoHandlers(State state) {
        this.state = state;
    }

    /** The login's JSOND LOYALTY: prod and subsgroup of each offer open to the user. */
    static List<Object> loyalty(State state, String user) {
        List<Object> offers = new ArrayList<>();
        for (Map<String, String> promo : state.rows("promos")) {
            if (open(promo, user)) {
                offers.add(Json.obj("prod", promo.get("prod"), "subsgroup", promo.get("subsgroup")));
            }
        }
        return offers;
    }

    /**
     * SLMT_CheckPromoProd_3: prod. {prod, action, name, msg, term}; action Y while the user may still redeem the
     * offer, N once redeemed or when it is not open to the user.
     */
    String check(Request request) {
        String user = request.session.user.get("id");
        Map<String, String> promo = state.row("promos", "prod", request.param("prod"));
        if (promo == null || !open(promo, user)) {
            return Json.write(Json.obj("prod", request.param("prod"), "action", "N", "name", "", "msg", "", "term", ""));
        }
        String action = redeemed.contains(user + ":" + promo.get("prod")) ? "N" : "Y";
        return Json.write(Json.obj("prod", promo.get("prod"), "action", action, "name", promo.get("name"),
                "msg", promo.get("msg"), "term", promo.get("term")));
    }

    /** SLMT_RedeemPromoProd_3: prod. {prod, RC, MSG}: RC PROMO_SUCCESS, PROMO_DUP (redeemed before) or PROMO_INVALID. */
    String redeem(Request request) {
        String user = request.session.user.get("id");
        Map<String, String> promo = state.row("promos", "prod", request.param("prod"));
        if (promo == null || !open(promo, user)) {
            return Json.write(Json.obj("prod", request.param("prod"), "RC", "PROMO_INVALID",
                    "MSG", "This offer is not available."));
        }
        if (!redeemed.add(user + ":" + promo.get("prod"))) {
            return Json.write(Json.obj("prod", promo.get("prod"), "RC", "PROMO_DUP",
                    "MSG", "You have already redeemed " + promo.get("name") + "."));
        }
        return Json.write(Json.obj("prod", promo.get("prod"), "RC", "PROMO_SUCCESS",
                "MSG", "You have redeemed " + promo.get("name") + "."));
    }

    /** Open to every user when the users field is empty, else to those listed. */
    private static boolean open(Map<String, String> promo, String user) {
        List<String> users = State.list(promo.get("users"));
        return users.isEmpty() || users.contains(user);
    }
}

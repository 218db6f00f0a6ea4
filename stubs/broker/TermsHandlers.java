// Part of the stand-in broker server (BrokerServer): the terms pages and the user's answers to them.
package broker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TermsHandlers {
    private final State state;

    TermsHandlers(State state) {
        this.state = state;
    }

    /** The pages served, by the last segment of their address. */
    List<String> pageNames() {
        List<String> names = new ArrayList<>();
        for (Map<String, String> page : state.rows("terms_pages")) {
            names.add(page.get("page"));
        }
        return names;
    }

    /**
     * TC_*.jsp: the page of one set of terms. Its script's checkTC() is what the app asks when the user accepts: the
     * JSON answer the app sends back with the accept (RESULT 0 = the page allows it, TC = the terms' code, VER = their
     * version).
     */
    String page(Request request) {
        Map<String, String> page = state.row("terms_pages", "page", request.name);
        String answer = Json.write(Json.obj("RESULT", "0", "TC", page.get("code"), "VER", page.get("version")));
        return "<html><head><meta charset=\"utf-8\"><script>function checkTC() { return '" + answer + "'; }</script>"
                + "</head><body><h3>" + html(page.get("title")) + "</h3><p>" + html(page.get("text")) + "</p>"
                + "<p>Version " + html(page.get("version")) + "</p></body></html>";
    }

    /**
     * SLMT_Disclaimer_act_3 (EXG, [Enroll], + the page's checkTC() answer): the user accepted the terms of EXG (LOGIN
     * stands for the SGX terms of a first login), or for ESTM answered the e-statement offer: Enroll Y enrols the
     * user's accounts for every statement type, N leaves them as they are. Either answer clears the pending flag.
     * The index agreement comes with DJI instead of EXG: the codes (spdji_tc_prefix and an exchange) it covers, each
     * followed by ",". ACT is Y when the terms were pending for this user and are now accepted (or the offer answered;
     * the drawer's e-statement offer, the login's show_enroll_estm, may be accepted any time).
     */
    String accept(Request request) {
        Map<String, String> user = request.session.user;
        String code = request.param("EXG").equals("LOGIN") ? "SGX" : request.param("EXG");
        List<String> codes = request.param("DJI").isEmpty() ? List.of(code) : State.list(request.param("DJI"));
        boolean answered;
        synchronized (user) {
            List<String> pending = new ArrayList<>(State.list(user.get("pending_terms")));
            answered = pending.removeAll(codes) || code.equals("ESTM") && request.param("Enroll").equals("Y");
            user.put("pending_terms", String.join(",", pending));
        }
        if (answered && code.equals("ESTM") && request.param("Enroll").equals("Y")) {
            List<String> types = new ArrayList<>();
            for (Map<String, String> type : state.rows("statement_types")) {
                types.add(type.get("seq"));
            }
            synchronized (state) {
                for (Map<String, String> account : state.rows("accounts", "user", user.get("id"))) {
                    Map<String, String> enrolment = state.row("enrolment", "acct", account.get("acct"));
                    if (enrolment == null) {
                        enrolment = new LinkedHashMap<>();
                        enrolment.put("acct", account.get("acct"));
                        state.add("enrolment", enrolment);
                    }
                    enrolment.put("types", String.join(",", types));
                }
            }
        }
        return new Tags("P").add("EXG", request.param("EXG")).add("ACT", answered ? "Y" : "N").toString();
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

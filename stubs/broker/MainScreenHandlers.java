// Part of the stand-in broker server (BrokerServer): requests of the main screen (unread alert badge,
// announcements and their PDFs, deep links: code mapping and the inter-app log).
package broker;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MainScreenHandlers {
    private final State state;
    /** DIMT_InterAppLog_3 reports, oldest first: user, dn (decoded), dt, ov, vn, cv, url. */
    final List<Map<String, String>> interAppLog = Collections.synchronizedList(new ArrayList<>());

    MainScreenHandlers(State state) {
        this.state = state;
    }

    /**
     * SLMT_Announcement_3: type ALL (or A, E, P) gives an HTML page of the announcements for logged-in users, newest
     * first; without a type (the pop-up after login) only those marked popup, and an empty body when there is none.
     */
    String announcements(Request request) {
        String type = request.param("type");
        List<Map<String, String>> shown = new ArrayList<>();
        for (Map<String, String> row : announcementRows("POST")) {
            if (type.isEmpty() ? row.get("popup").equalsIgnoreCase("Y") : type.equalsIgnoreCase("ALL") || type.equalsIgnoreCase(row.get("type"))) {
                shown.add(row);
            }
        }
        return type.isEmpty() && shown.isEmpty() ? "" : page(shown);
    }

    /** SLMT_GetPreLoginAnnouncement_3: type A, E or P; the HTML page of that type shown before login. */
    String preLoginAnnouncements(Request request) {
        List<Map<String, String>> shown = new ArrayList<>();
        for (Map<String, String> row : announcementRows("PRE")) {
            if (request.param("type").equalsIgnoreCase(row.get("type"))) {
                shown.add(row);
            }
        }
        return page(shown);
    }

    /** The names under which the PDFs of the announcements are served, e.g. announcement_1.pdf. */
    List<String> pdfNames() {
        List<String> names = new ArrayList<>();
        for (Map<String, String> row : state.rows("announcements")) {
            if (row.get("pdf").equalsIgnoreCase("Y")) {
                names.add(pdfName(row));
            }
        }
        return names;
    }

    /** announcement_<id>.pdf: a one-page PDF with the announcement's title, date and text. */
    String announcementPdf(Request request) {
        for (Map<String, String> row : state.rows("announcements")) {
            if (pdfName(row).equals(request.name)) {
                return pdf(row.get("title"), row.get("date") + "  " + row.get("body"));
            }
        }
        return Tags.error("404", "No such document.");
    }

    /**
     * DIMT_CodeMapping_3: stock, exchange, logic (the link's reserved_table_6 logic code: "2" stock is a counter name,
     * else a counter code). Found:
     * {"status":"0","code","exchange"}; not found: {"status":"1"}.
     */
    String codeMapping(Request request) {
        for (Map<String, String> counter : state.rows("counters", "exchange", request.param("exchange"))) {
            String key = request.param("logic").equals("2") ? counter.get("name") : counter.get("code");
            if (key.equalsIgnoreCase(request.param("stock").trim())) {
                return Json.write(Json.obj("status", "0", "code", counter.get("code"), "exchange", counter.get("exchange")));
            }
        }
        return Json.write(Json.obj("status", "1"));
    }

    /** DIMT_InterAppLog_3: dn (Base64 device name), dt, ov, vn, cv, url; kept in interAppLog. The app ignores the reply. */
    String interAppLog(Request request) {
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("user", request.session.user.get("id"));
        String deviceName;
        try {
            deviceName = new String(Base64.getMimeDecoder().decode(request.param("dn")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            deviceName = request.param("dn");
        }
        entry.put("dn", deviceName);
        for (String key : new String[]{"dt", "ov", "vn", "cv", "url"}) {
            entry.put(key, request.param(key));
        }
        interAppLog.add(entry);
        return Json.write(Json.obj("status", "0"));
    }

    /** Announcements for PRE (before login) or POST (after), newest first. */
    private List<Map<String, String>> announcementRows(String audience) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : state.rows("announcements")) {
            if (row.get("audience").equalsIgnoreCase(audience) || row.get("audience").equalsIgnoreCase("ALL")) {
                rows.add(row);
            }
        }
        rows.sort((a, b) -> b.get("date").compareTo(a.get("date")));
        return rows;
    }

    private static String pdfName(Map<String, String> row) {
        return "announcement_" + row.get("id") + ".pdf";
    }

    private String page(List<Map<String, String>> rows) {
        StringBuilder html = new StringBuilder("<html><body>");
        if (rows.isEmpty()) {
            html.append("<p>No announcements.</p>");
        }
        for (Map<String, String> row : rows) {
            html.append("<h3>").append(escape(row.get("title"))).append("</h3><p><i>").append(row.get("date"))
                    .append("</i></p><p>").append(escape(row.get("body"))).append("</p>");
            if (row.get("pdf").equalsIgnoreCase("Y")) {
                html.append("<p><a href=\"").append(BrokerServer.baseUrl()).append("/mobile/docs/").append(pdfName(row))
                        .append("\">").append(escape(row.get("title"))).append(" (PDF)</a></p>");
            }
        }
        return html.append("</body></html>").toString();
    }

    /** A one-page PDF (plain ASCII, Helvetica) with a heading and a line of text; announcements and statements. */
    static String pdf(String heading, String text) {
        String content = "BT /F1 18 Tf 72 760 Td (" + pdfText(heading) + ") Tj /F1 11 Tf 0 -30 Td (" + pdfText(text) + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(java.util.Locale.ROOT, "%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = out.length();
        return out.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n").toString();
    }

    /** Text for a PDF string: ASCII only, with the delimiters escaped. */
    private static String pdfText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                out.append('\\');
            }
            out.append(c < 32 || c > 126 ? '?' : c);
        }
        return out.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

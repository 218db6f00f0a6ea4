// Part of the stand-in broker server (BrokerServer): one request, with its form and query fields and its session.
package broker;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses one HTTP exchange when constructed: it takes the path's last segment, decodes the query
 * and then the body as URL-encoded pairs into one map, so body values replace query values with
 * the same key, and looks up the session by its cookie.
 */
final class Request {
    final HttpExchange exchange;
    /** The last path segment, e.g. "SLMT_MobileLogin_3.jsp". */
    final String name;
    final Map<String, String> params = new HashMap<>();
    final State.Session session;
    /** Set-Cookie values for the reply. */
    final List<String> cookies = new ArrayList<>();

    Request(HttpExchange exchange, State state) throws IOException {
        this.exchange = exchange;
        String path = exchange.getRequestURI().getPath();
        name = path.substring(path.lastIndexOf('/') + 1);
        decode(exchange.getRequestURI().getRawQuery());
        decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        session = state.sessions.get(cookie(State.SESSION_COOKIE));
    }

    /** A field's value, "" when absent. */
    String param(String key) {
        String value = params.get(key);
        return value == null ? "" : value;
    }

    int intParam(String key) {
        try {
            return Integer.parseInt(param(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void decode(String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private String cookie(String cookieName) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String pair : header.split(";")) {
                    String[] parts = pair.trim().split("=", 2);
                    if (parts.length == 2 && parts[0].equals(cookieName)) {
                        return parts[1];
                    }
                }
            }
        }
        return "";
    }
}

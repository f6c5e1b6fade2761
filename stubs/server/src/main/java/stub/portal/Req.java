// Stand-in for the hosted PBX portal (not the real portal): one HTTP request with its parameters
// from the query string and the body, and the reply to it.
package stub.portal;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Req {
    final String method, host, path, auth;
    final Map<String, String> params = new LinkedHashMap<>();
    byte[] file;
    String fileName;

    Req(String method, String host, String uri, String auth) {
        this.method = method;
        this.host = host;
        this.auth = auth;
        int q = uri.indexOf('?');
        this.path = q < 0 ? uri : uri.substring(0, q);
        if (q >= 0) {
            addForm(uri.substring(q + 1));
        }
    }

    /**
     * Parses a query or form body. Values are decoded where they are valid URL encoding and kept
     * as sent otherwise, since the app sends some values unencoded.
     */
    void addForm(String form) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    String p(String key) {
        return params.getOrDefault(key, "");
    }

    boolean has(String key) {
        return params.containsKey(key);
    }

    String bearer() {
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
    }

    /** A reply: status, content type and body. */
    static final class Resp {
        final int status;
        final String type;
        final byte[] body;

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Resp json(int status, JsonNode node) {
            return new Resp(status, "application/json", node.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Resp error(int status, String error, String description) {
            return json(status, Store.JSON.createObjectNode().put("error", error).put("error_description", description));
        }
    }
}

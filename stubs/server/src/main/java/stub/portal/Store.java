// Stand-in for the hosted PBX portal (not the real portal): its data, held in memory and seeded
// from seed.json, plus the OAuth2 tokens it has issued.
package stub.portal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class Store {
    static final ObjectMapper JSON = new ObjectMapper();
    /** Seed fields holding times; "-90m", "-2h" or "-3d" there means that long before the reset. */
    private static final Set<String> TIME_FIELDS = Set.of("RecordTime", "filedate", "timestamp", "time_start");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An issued token pair. authCode is the emailed code it was granted for, if any. */
    static final class Token {
        final String access, refresh, authCode;
        final ObjectNode user;
        long expiresAt;

        Token(ObjectNode user, long lifetimeSeconds, String authCode) {
            this.access = randomHex(16);
            this.refresh = randomHex(16);
            this.user = user;
            this.authCode = authCode;
            this.expiresAt = System.currentTimeMillis() + lifetimeSeconds * 1000L;
        }
    }

    private final Path seedFile;
    final long tokenLifetime;
    ObjectNode data;
    final Map<String, Token> accessTokens = new HashMap<>();
    final Map<String, Token> refreshTokens = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    private int nextId;

    Store(Path seedFile, long tokenLifetime) throws IOException {
        this.seedFile = seedFile;
        this.tokenLifetime = tokenLifetime;
        reset();
    }

    synchronized void reset() throws IOException {
        data = (ObjectNode) JSON.readTree(seedFile.toFile());
        resolveTimes(data, System.currentTimeMillis());
        accessTokens.clear();
        refreshTokens.clear();
        uploads.clear();
        nextId = 5000;
    }

    ArrayNode list(String name) {
        return data.withArray(name);
    }

    String newId(String prefix) {
        return prefix + (nextId++);
    }

    // ---- users and clients ----

    static String uid(JsonNode user) {
        return user.path("user").asText() + "@" + user.path("domain").asText();
    }

    ObjectNode userByLogin(String login) {
        for (JsonNode u : list("users")) {
            if (u.path("login").asText().equalsIgnoreCase(login) || uid(u).equalsIgnoreCase(login)) {
                return (ObjectNode) u;
            }
        }
        return null;
    }

    ObjectNode user(String domain, String ext) {
        for (JsonNode u : list("users")) {
            if (u.path("domain").asText().equals(domain) && u.path("user").asText().equals(ext)) {
                return (ObjectNode) u;
            }
        }
        return null;
    }

    ObjectNode domain(String name) {
        for (JsonNode d : list("domains")) {
            if (d.path("domain").asText().equals(name)) {
                return (ObjectNode) d;
            }
        }
        return null;
    }

    boolean knownClient(String clientId, String secret) {
        for (JsonNode p : data.path("provisioning")) {
            if (p.path("client_id").asText().equals(clientId)
                    && (secret == null || p.path("client_secret").asText().equals(secret))) {
                return true;
            }
        }
        return false;
    }

    /** A secure user's web password is kept hashed; a legacy user has none (pwd_hash ""). */
    static String pwdHash(JsonNode user) {
        if (!user.path("secure").asBoolean()) {
            return "";
        }
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(user.path("password").asText().getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- tokens ----

    Token issue(ObjectNode user, String authCode) {
        Token t = new Token(user, tokenLifetime, authCode);
        accessTokens.put(t.access, t);
        refreshTokens.put(t.refresh, t);
        return t;
    }

    /** The token for a bearer value, or null when it is unknown or expired. */
    Token token(String access) {
        Token t = access == null ? null : accessTokens.get(access);
        return t != null && t.expiresAt > System.currentTimeMillis() ? t : null;
    }

    /** A refresh token works once. */
    Token useRefresh(String refresh) {
        Token t = refresh == null ? null : refreshTokens.remove(refresh);
        if (t != null) {
            accessTokens.remove(t.access);
        }
        return t;
    }

    void expireAll() {
        for (Token t : accessTokens.values()) {
            t.expiresAt = 0;
        }
    }

    ObjectNode snapshot(String key) {
        ObjectNode out = JSON.createObjectNode();
        if (key != null && !key.isEmpty()) {
            out.set(key, data.get(key));
            return out;
        }
        out.setAll(data);
        ArrayNode tokens = out.putArray("tokens");
        for (Token t : accessTokens.values()) {
            tokens.addObject().put("access_token", t.access).put("refresh_token", refreshTokens.containsKey(t.refresh) ? t.refresh : "")
                    .put("uid", uid(t.user)).put("expired", t.expiresAt <= System.currentTimeMillis());
        }
        return out;
    }

    // ---- times ----

    static SimpleDateFormat gmt() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    static String now() {
        return gmt().format(new Date());
    }

    static long parseTime(String s) {
        try {
            return gmt().parse(s).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    private static void resolveTimes(JsonNode node, long now) {
        if (node.isArray()) {
            for (JsonNode n : node) {
                resolveTimes(n, now);
            }
        } else if (node.isObject()) {
            ObjectNode o = (ObjectNode) node;
            Map<String, String> changes = new LinkedHashMap<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = o.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                String v = e.getValue().asText();
                if (TIME_FIELDS.contains(e.getKey()) && v.matches("-\\d+[mhd]")) {
                    long n = Long.parseLong(v.substring(1, v.length() - 1));
                    long unit = v.endsWith("m") ? 60_000L : v.endsWith("h") ? 3_600_000L : 86_400_000L;
                    changes.put(e.getKey(), gmt().format(new Date(now - n * unit)));
                } else {
                    resolveTimes(e.getValue(), now);
                }
            }
            changes.forEach(o::put);
        }
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }
}

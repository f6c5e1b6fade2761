// Stand-in for the hosted PBX portal (not the real portal): the OAuth2 token endpoint and the
// ns-api objects and actions the app sends. Every token is a user-scope ("Basic User") token: a
// request acts for the token's own subscriber, whatever user or domain it names.
package stub.portal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers the portal's requests against the shared Store: token checks the client and one of three
 * grant types and issues a token pair for the matched user, and handle dispatches each
 * object/action pair to a helper that reads or changes that user's records in the Store's JSON
 * lists in place, so later requests see the change. Apart from version/version, which needs no
 * token, and email/create, which a known client id may also send, handle refuses a request whose
 * bearer token the Store does not know. A password_reset email puts a six-digit code on the named
 * user; the authorization_code grant accepts that code once, removes it and passes it to
 * store.issue; subscriber/update with auth_code then compares against the token's authCode. A chat
 * message to another user of the domain is also handed to the PortalServer for that user's
 * sockets, and greeting uploads and audio deletes keep Store.uploads in step with the audio
 * records.
 */
final class NsApi {
    private static final Set<String> CONTACT_FIELDS = Set.of("first_name", "last_name", "email", "work_phone", "cell_phone", "home_phone", "tags");
    private static final Set<String> NOT_RULE_FIELDS = Set.of("object", "action", "format", "user", "domain", "uid", "time_frame", "owner");

    private final Store store;
    private final PortalServer server;

    NsApi(Store store, PortalServer server) {
        this.store = store;
        this.server = server;
    }

    private static ObjectNode obj() {
        return Store.JSON.createObjectNode();
    }

    private static Req.Resp ok(JsonNode node) {
        return Req.Resp.json(200, node);
    }

    private static Req.Resp accepted(JsonNode node) {
        return Req.Resp.json(202, node);
    }

    private static Req.Resp notFound(String what) {
        return Req.Resp.error(404, "not_found", what);
    }

    private static Req.Resp unauthorized() {
        return Req.Resp.error(401, "invalid_token", "The access token provided is invalid or has expired");
    }

    // ---- OAuth2 ----

    /** Errors as OAuth2 gives them: a wrong password is 401, other refusals 400, both with a JSON error body. */
    Req.Resp token(Req r) {
        if (!store.knownClient(r.p("client_id"), r.p("client_secret"))) {
            return Req.Resp.error(400, "invalid_client", "The client credentials are invalid");
        }
        ObjectNode user;
        String authCode = null;
        switch (r.p("grant_type")) {
            case "password":
                user = store.userByLogin(r.p("username"));
                if (user == null || !user.path("password").asText().equals(r.p("password"))) {
                    return Req.Resp.error(401, "invalid_grant", "Invalid username and password combination");
                }
                break;
            case "refresh_token":
                Store.Token old = store.useRefresh(r.p("refresh_token"));
                if (old == null) {
                    return Req.Resp.error(400, "invalid_grant", "Invalid refresh token");
                }
                user = old.user;
                break;
            case "authorization_code":
                user = store.userByLogin(r.p("username"));
                if (user == null || r.p("code").isEmpty() || !user.path("auth_code").asText().equals(r.p("code"))) {
                    return Req.Resp.error(400, "invalid_grant", "Authorization code doesn't exist or is invalid");
                }
                authCode = r.p("code");
                user.remove("auth_code");
                break;
            default:
                return Req.Resp.error(400, "unsupported_grant_type", "Grant type " + r.p("grant_type") + " not supported");
        }
        Store.Token t = store.issue(user, authCode);
        ObjectNode out = obj().put("access_token", t.access).put("expires_in", store.tokenLifetime)
                .put("token_type", "Bearer").put("scope", user.path("scope").asText("Basic User"))
                .put("refresh_token", t.refresh).put("domain", user.path("domain").asText())
                .put("user", user.path("user").asText()).put("uid", Store.uid(user))
                .put("username", user.path("login").asText());
        if (!user.path("secure").asBoolean()) {
            out.put("legacy", true);
        }
        if (user.has("recover")) {
            out.set("recover", user.get("recover"));
        }
        return ok(out);
    }

    // ---- ns-api ----

    Req.Resp handle(Req r) {
        String call = r.p("object") + "/" + r.p("action");
        if (call.equals("version/version")) {
            return ok(obj().put("apiversion", store.data.path("apiversion").asText()));
        }
        Store.Token t = store.token(r.bearer());
        if (call.equals("email/create") && (t != null || store.knownClient(r.p("client_id"), null))) {
            return email(r);
        }
        if (t == null) {
            return unauthorized();
        }
        ObjectNode u = t.user;
        String uid = Store.uid(u);
        String domain = u.path("domain").asText();
        switch (call) {
            case "subscriber/read":
                return ok(Store.JSON.createArrayNode().add(subscriber(u)));
            case "subscriber/update":
                return subscriberUpdate(r, t);
            case "uiconfig/read":
                return uiconfigs(r, u);
            case "smsnumber/read":
                return ok(filter("smsnumbers", n -> n.path("domain").asText().equals(domain) && n.path("dest").asText().equals(u.path("user").asText())));
            case "device/read":
                return deviceRead(r, u);
            case "device/create":
                return deviceCreate(r, u);
            case "domain/read": {
                ObjectNode d = store.domain(domain);
                return ok(d == null ? Store.JSON.createArrayNode() : Store.JSON.createArrayNode().add(without(d, "uiconfig")));
            }
            case "contact/read":
                return contactRead(r, u);
            case "contact/create":
            case "contact/update":
            case "contact/delete":
                return contactWrite(r, uid, r.p("action"));
            case "audio/read":
                return audioRead(r, uid);
            case "audio/update":
                return audioUpdate(r, u);
            case "audio/delete":
                return audioDelete(r, uid);
            case "audio/upload":
                return audioUpload(r, u);
            case "messagesession/read":
                return sessionRead(r, u);
            case "messagesession/update":
                return sessionUpdate(r, u);
            case "message/read":
                return messageRead(r, u);
            case "message/create":
                return messageCreate(r, u);
            case "cdr/read":
            case "cdr2/read":
                return cdrRead(r, u, call.startsWith("cdr2"));
            case "answerrule/read":
                return ok(rules(uid));
            case "answerrule/update":
                return ruleUpdate(r, uid);
            case "answerrule/reorder":
                return ruleReorder(r, uid);
            case "dialrule/read": {
                String plan = r.has("dialplan") ? r.p("dialplan") : u.path("dial_plan").asText();
                return ok(filter("dialrules", d -> d.path("dialplan").asText().equals(plan)
                        && (!r.has("matchrule") || d.path("matchrule").asText().equals(r.p("matchrule")))));
            }
            case "push/create":
                return pushCreate(r, u);
            case "push/delete":
                return pushDelete(r, uid);
            case "call/call":
                return callCreate(r, uid);
            case "call/read":
                return ok(filter("calls", c -> c.path("uid").asText().equals(uid)));
            case "call/record_on":
            case "call/record_off":
                return callRecord(r, uid);
            default:
                return Req.Resp.error(400, "unsupported", "Unknown object/action " + call);
        }
    }

    private interface Test {
        boolean test(JsonNode n);
    }

    private ArrayNode filter(String list, Test test) {
        ArrayNode out = Store.JSON.createArrayNode();
        for (JsonNode n : store.list(list)) {
            if (test.test(n)) {
                out.add(n);
            }
        }
        return out;
    }

    private static ObjectNode without(JsonNode n, String... fields) {
        ObjectNode c = n.deepCopy();
        c.remove(List.of(fields));
        return c;
    }

    private static boolean remove(ArrayNode list, Test test) {
        for (Iterator<JsonNode> it = list.elements(); it.hasNext(); ) {
            if (test.test(it.next())) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    // ---- subscriber, uiconfig, devices ----

    private ObjectNode subscriber(ObjectNode u) {
        return without(u, "password", "secure", "vmail_pin", "auth_code", "uiconfig", "recover")
                .put("pwd_hash", Store.pwdHash(u)).put("uid", Store.uid(u))
                .put("scope", u.path("scope").asText("Basic User"));
    }

    /**
     * pwd_hash sets the web password: with current_pass it must match the old one, with
     * auth_code it must be the emailed code the token was granted for.
     */
    private Req.Resp subscriberUpdate(Req r, Store.Token t) {
        ObjectNode u = t.user;
        if (r.has("pwd_hash")) {
            if (r.has("current_pass") && !r.p("current_pass").equals(u.path("password").asText())) {
                return Req.Resp.error(403, "forbidden", "Current password does not match");
            }
            if (r.has("auth_code") && !r.p("auth_code").equals(t.authCode)) {
                return Req.Resp.error(403, "forbidden", "Authorization code does not match");
            }
            u.put("password", r.p("pwd_hash")).put("secure", true);
        }
        if (r.has("pwd")) {
            u.put("vmail_pin", r.p("pwd"));
        }
        for (String f : new String[] {"first_name", "last_name", "email", "message", "vmail_greeting"}) {
            if (r.has(f)) {
                u.put(f, r.p(f));
            }
        }
        return accepted(subscriber(u));
    }

    private Req.Resp uiconfigs(Req r, ObjectNode u) {
        Map<String, String> merged = new java.util.TreeMap<>();
        ObjectNode d = store.domain(u.path("domain").asText());
        for (JsonNode level : new JsonNode[] {d == null ? obj() : d.path("uiconfig"), u.path("uiconfig")}) {
            level.fields().forEachRemaining(e -> merged.put(e.getKey(), e.getValue().asText()));
        }
        String name = r.has("config_name") ? r.p("config_name") : "*";
        ArrayNode out = Store.JSON.createArrayNode();
        merged.forEach((k, v) -> {
            if (name.equals("*") || name.equals(k)) {
                out.addObject().put("config_name", k).put("config_value", v)
                        .put("domain", u.path("domain").asText()).put("user", u.path("user").asText());
            }
        });
        return ok(out);
    }

    /** aor_user is the subscriber's user: the app appends its own device suffix to it. */
    private Req.Resp deviceRead(Req r, ObjectNode u) {
        ArrayNode out = Store.JSON.createArrayNode();
        for (JsonNode dev : store.list("devices")) {
            if (!dev.path("owner").asText().equals(Store.uid(u))
                    || (r.has("device") && !dev.path("aor").asText().equals(r.p("device")))
                    || (r.p("mode").equals("registered_endpoint") && !dev.path("registered").asBoolean())) {
                continue;
            }
            out.add(without(dev, "owner").put("aor_user", u.path("user").asText())
                    .put("subscriber_name", u.path("user").asText()).put("subscriber_domain", u.path("domain").asText())
                    .put("sub_fullname", u.path("first_name").asText() + " " + u.path("last_name").asText()));
        }
        return ok(out);
    }

    private Req.Resp deviceCreate(Req r, ObjectNode u) {
        String aor = r.p("device");
        String owner = Store.uid(u);
        if (!aor.startsWith("sip:" + u.path("user").asText()) || !aor.endsWith("@" + u.path("domain").asText())) {
            return Req.Resp.error(400, "bad_request", "device must be sip:" + owner.replace("@", "<suffix>@"));
        }
        for (JsonNode dev : store.list("devices")) {
            if (dev.path("aor").asText().equals(aor)) {
                return Req.Resp.error(409, "conflict", "Device " + aor + " exists");
            }
        }
        ObjectNode dev = store.list("devices").addObject().put("owner", owner).put("aor", aor)
                .put("authentication_key", r.p("authentication_key")).put("expires", r.has("expires") ? r.p("expires") : "3600")
                .put("user_agent", "").put("registered", false);
        return accepted(dev);
    }

    // ---- contacts ----

    private Req.Resp contactRead(Req r, ObjectNode u) {
        String uid = Store.uid(u);
        List<ObjectNode> all = new ArrayList<>();
        Map<String, JsonNode> overlays = new HashMap<>();
        for (JsonNode c : store.list("contacts")) {
            if (c.path("owner").asText().equals(uid)) {
                if (c.has("user")) {
                    overlays.put(c.path("user").asText(), c);
                } else {
                    all.add(without(c, "owner"));
                }
            }
        }
        if (r.p("includeDomain").equals("yes")) {
            for (JsonNode other : store.list("users")) {
                if (!other.path("domain").equals(u.path("domain")) || other == u) {
                    continue;
                }
                String ext = other.path("user").asText();
                ObjectNode c = obj().put("contact_id", "u-" + ext).put("user", ext)
                        .put("first_name", other.path("first_name").asText()).put("last_name", other.path("last_name").asText())
                        .put("email", other.path("email").asText()).put("work_phone", other.path("work_phone").asText())
                        .put("cell_phone", other.path("cell_phone").asText()).put("home_phone", other.path("home_phone").asText())
                        .put("presence", other.path("presence").asText()).put("message", other.path("message").asText())
                        .put("tags", "ext");
                JsonNode overlay = overlays.get(ext);
                if (overlay != null) {
                    for (String f : CONTACT_FIELDS) {
                        if (overlay.has(f) && !f.endsWith("_name")) {
                            c.put(f, overlay.path(f).asText());
                        }
                    }
                }
                all.add(c);
            }
        }
        all.sort(Comparator.comparing((ObjectNode c) -> c.path("last_name").asText().toLowerCase())
                .thenComparing(c -> c.path("first_name").asText().toLowerCase()));
        int start = intParam(r, "start", 0);
        int limit = intParam(r, "limit", 100);
        ArrayNode out = Store.JSON.createArrayNode();
        for (int i = start; i < all.size() && i < start + limit; i++) {
            out.add(all.get(i));
        }
        return ok(out);
    }

    /** A domain user's entry ("u-" id) is changed through an overlay contact of the owner's. */
    private Req.Resp contactWrite(Req r, String uid, String action) {
        ArrayNode contacts = store.list("contacts");
        String id = r.p("contact_id");
        if (action.equals("delete")) {
            return remove(contacts, c -> c.path("owner").asText().equals(uid) && c.path("contact_id").asText().equals(id))
                    ? accepted(obj().put("contact_id", id)) : notFound("contact " + id);
        }
        ObjectNode c = null;
        if (action.equals("create")) {
            c = contacts.addObject().put("owner", uid).put("contact_id", store.newId("c"));
            for (String f : CONTACT_FIELDS) {
                c.put(f, "");
            }
        } else {
            for (JsonNode n : contacts) {
                if (n.path("owner").asText().equals(uid) && n.path("contact_id").asText().equals(id)) {
                    c = (ObjectNode) n;
                }
            }
            String ext = id.startsWith("u-") ? id.substring(2) : null;
            if (c == null && ext != null && store.user(uid.substring(uid.indexOf('@') + 1), ext) != null) {
                c = contacts.addObject().put("owner", uid).put("contact_id", id).put("user", ext);
            }
            if (c == null) {
                return notFound("contact " + id);
            }
        }
        for (String f : CONTACT_FIELDS) {
            if (r.has(f)) {
                c.put(f, r.p(f));
            }
        }
        return accepted(without(c, "owner"));
    }

    private static int intParam(Req r, String key, int fallback) {
        try {
            return Integer.parseInt(r.p(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ---- audio: voicemail and greetings ----

    private static String folder(String type) {
        return type.equals("vmail/save") ? "save" : "new";
    }

    /** The voicemail or greeting record of an owner, for the media path. */
    JsonNode audioRecord(String kind, String owner, String index) {
        for (JsonNode n : store.list(kind.equals("vmail") ? "voicemails" : "greetings")) {
            if (n.path("owner").asText().equals(owner) && n.path("index").asText().equals(index)) {
                return n;
            }
        }
        return null;
    }

    private static String mediaPath(String kind, String owner, String index) {
        int at = owner.indexOf('@');
        return "/media/" + kind + "/" + owner.substring(at + 1) + "/" + owner.substring(0, at) + "/" + index + ".wav";
    }

    /** Voicemails and greetings come as one object keyed by index (none: an empty list); voicemails newest first. */
    private Req.Resp audioRead(Req r, String uid) {
        ObjectNode out = obj();
        String type = r.p("type");
        if (type.equals("greeting")) {
            List<JsonNode> greetings = new ArrayList<>();
            store.list("greetings").forEach(g -> {
                if (g.path("owner").asText().equals(uid)) {
                    greetings.add(g);
                }
            });
            greetings.sort(Comparator.comparingInt(g -> g.path("index").asInt()));
            for (JsonNode g : greetings) {
                out.set(g.path("index").asText(), without(g, "owner")
                        .put("remotepath", "https://" + r.host + mediaPath("greeting", uid, g.path("index").asText())));
            }
            return ok(listIfEmpty(out));
        }
        if (!type.startsWith("vmail/")) {
            return Req.Resp.error(400, "bad_request", "Unknown audio type " + type);
        }
        List<JsonNode> vms = new ArrayList<>();
        store.list("voicemails").forEach(v -> {
            if (v.path("owner").asText().equals(uid) && v.path("folder").asText().equals(folder(type))) {
                vms.add(v);
            }
        });
        vms.sort(Comparator.comparing((JsonNode v) -> v.path("RecordTime").asText()).reversed());
        int start = intParam(r, "start", 0);
        int limit = intParam(r, "limit", Integer.MAX_VALUE);
        for (int i = start; i < vms.size() && i - start < limit; i++) {
            JsonNode v = vms.get(i);
            out.set(v.path("index").asText(), without(v, "owner", "folder").put("type", type)
                    .put("remotepath", "https://" + r.host + mediaPath("vmail", uid, v.path("index").asText())));
        }
        return ok(listIfEmpty(out));
    }

    /** An empty result encodes as an empty list: the app takes a reply that is no object as the end of the list. */
    private static JsonNode listIfEmpty(ObjectNode out) {
        return out.size() == 0 ? Store.JSON.createArrayNode() : out;
    }

    /** With forward={ext} a copy goes to that user's new folder; otherwise the voicemail is saved. */
    private Req.Resp audioUpdate(Req r, ObjectNode u) {
        ObjectNode vm = (ObjectNode) audioRecord("vmail", Store.uid(u), r.p("index"));
        if (vm == null || !r.p("type").startsWith("vmail/")) {
            return notFound("voicemail " + r.p("index"));
        }
        if (r.has("forward")) {
            String target = r.p("forward").contains("@") ? r.p("forward") : r.p("forward") + "@" + u.path("domain").asText();
            if (store.userByLogin(target) == null) {
                return notFound("user " + r.p("forward"));
            }
            ObjectNode copy = vm.deepCopy().put("owner", target).put("folder", "new").put("index", store.newId(""));
            store.list("voicemails").add(copy);
            return accepted(without(copy, "owner"));
        }
        vm.put("folder", "save");
        return accepted(without(vm, "owner"));
    }

    private Req.Resp audioDelete(Req r, String uid) {
        boolean greeting = r.p("type").equals("greeting");
        String index = r.p("index");
        boolean removed = remove(store.list(greeting ? "greetings" : "voicemails"),
                n -> n.path("owner").asText().equals(uid) && n.path("index").asText().equals(index)
                        && (greeting || n.path("folder").asText().equals(folder(r.p("type")))));
        if (!removed) {
            return notFound(r.p("type") + " " + index);
        }
        store.uploads.remove(mediaPath(greeting ? "greeting" : "vmail", uid, index));
        return accepted(obj().put("index", index));
    }

    /** A greeting recorded on the phone, multipart with its WAV file; it replaces one at the same index. */
    private Req.Resp audioUpload(Req r, ObjectNode u) {
        String uid = Store.uid(u);
        String index = r.p("index");
        if (!r.p("type").equals("greeting") || r.file == null || index.isEmpty()) {
            return Req.Resp.error(400, "bad_request", "A greeting upload needs type=greeting, index and file");
        }
        remove(store.list("greetings"), g -> g.path("owner").asText().equals(uid) && g.path("index").asText().equals(index));
        ObjectNode g = store.list("greetings").addObject().put("owner", uid).put("index", index)
                .put("moh_script", r.p("script")).put("filename", r.fileName == null ? "greeting-" + index + ".wav" : r.fileName)
                .put("length", wavSeconds(r.file)).put("filedate", Store.now()).put("uploaded_bytes", r.file.length);
        store.uploads.put(mediaPath("greeting", uid, index), r.file);
        return ok(without(g, "owner"));
    }

    /** Length of a PCM WAV file in whole seconds, from its byte rate and data size. */
    static int wavSeconds(byte[] wav) {
        if (wav.length < 44 || !new String(wav, 0, 4, java.nio.charset.StandardCharsets.US_ASCII).equals("RIFF")) {
            return 0;
        }
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int byteRate = b.getInt(28);
        return byteRate <= 0 ? 0 : Math.round((wav.length - 44) / (float) byteRate);
    }

    // ---- email ----

    /**
     * A password reset mail carries a code for the named login (granted once through
     * grant_type=authorization_code); a login reminder lists the logins with that address.
     */
    private Req.Resp email(Req r) {
        ObjectNode mail = store.list("emails").addObject().put("time", Store.now());
        r.params.forEach((k, v) -> {
            if (!k.equals("object") && !k.equals("action") && !k.equals("format")) {
                mail.put(k, v);
            }
        });
        if (r.p("template").startsWith("password_reset")) {
            ObjectNode u = store.userByLogin(r.p("username"));
            if (u != null) {
                String code = Store.randomDigits(6);
                u.put("auth_code", code);
                mail.put("to", u.path("email").asText()).put("code", code);
            }
        } else {
            ArrayNode logins = mail.putArray("logins");
            for (JsonNode u : store.list("users")) {
                if (u.path("email").asText().equalsIgnoreCase(r.p("recipient"))
                        && (!r.has("user") || u.path("user").asText().equals(r.p("user")))) {
                    logins.add(u.path("login").asText());
                }
            }
            mail.put("to", r.p("recipient"));
        }
        return accepted(obj().put("status", "queued"));
    }

    // ---- chat and SMS ----

    private List<ObjectNode> sessionsOf(ObjectNode u) {
        List<ObjectNode> out = new ArrayList<>();
        for (JsonNode s : store.list("sessions")) {
            if (s.path("domain").equals(u.path("domain")) && members(s).contains(u.path("user").asText())) {
                out.add((ObjectNode) s);
            }
        }
        return out;
    }

    private static List<String> members(JsonNode s) {
        List<String> m = new ArrayList<>();
        s.path("members").forEach(x -> m.add(x.asText()));
        return m;
    }

    private static String remote(JsonNode s, String ext) {
        if (!s.path("type").asText().equals("chat")) {
            return s.path("remote").asText();
        }
        for (String m : members(s)) {
            if (!m.equals(ext)) {
                return m;
            }
        }
        return ext;
    }

    private Req.Resp sessionRead(Req r, ObjectNode u) {
        String ext = u.path("user").asText();
        List<ObjectNode> sessions = sessionsOf(u);
        sessions.removeIf(s -> s.path("messages").size() == 0);
        sessions.sort(Comparator.comparing((ObjectNode s) -> last(s).path("timestamp").asText()).reversed());
        ArrayNode out = Store.JSON.createArrayNode();
        for (ObjectNode s : sessions) {
            JsonNode first = s.path("messages").get(0);
            JsonNode last = last(s);
            out.addObject().put("session_id", s.path("session_id").asText()).put("user", ext)
                    .put("domain", s.path("domain").asText()).put("remote", remote(s, ext))
                    .put("smsani", s.path("smsani").asText()).put("start_timestamp", first.path("timestamp").asText())
                    .put("last_timestamp", last.path("timestamp").asText()).put("last_mesg", last.path("text").asText())
                    .put("last_sender", last.path("from_uid").asText()).put("last_status", s.path("status").path(ext).asText("read"))
                    .put("muted", s.path("muted").path(ext).asText("no")).put("last_email", "").put("rx_hostname", r.host);
        }
        return ok(out);
    }

    private static JsonNode last(JsonNode s) {
        JsonNode m = s.path("messages");
        return m.get(m.size() - 1);
    }

    private ObjectNode session(ObjectNode u, String id) {
        for (ObjectNode s : sessionsOf(u)) {
            if (s.path("session_id").asText().equals(id)) {
                return s;
            }
        }
        return null;
    }

    private Req.Resp sessionUpdate(Req r, ObjectNode u) {
        ObjectNode s = session(u, r.p("session_id"));
        if (s == null) {
            return notFound("session " + r.p("session_id"));
        }
        if (r.has("last_status")) {
            s.with("status").put(u.path("user").asText(), r.p("last_status"));
        }
        return accepted(obj().put("session_id", r.p("session_id")));
    }

    /** Newest first. */
    private Req.Resp messageRead(Req r, ObjectNode u) {
        ObjectNode s = session(u, r.p("session_id"));
        ArrayNode out = Store.JSON.createArrayNode();
        if (s != null) {
            for (JsonNode m : s.path("messages")) {
                out.insert(0, ((ObjectNode) m.deepCopy()).put("session_id", s.path("session_id").asText()));
            }
        }
        return ok(out);
    }

    /**
     * type=chat goes to a user of the domain (destination is the extension, "@domain" allowed)
     * and is pushed to that user's sockets as "uc-mesg"; type=sms goes out from one of the
     * sender's SMS numbers (from_num).
     */
    private Req.Resp messageCreate(Req r, ObjectNode u) {
        String ext = u.path("user").asText();
        String domain = u.path("domain").asText();
        String type = r.p("type").isEmpty() ? "chat" : r.p("type");
        String dest = r.p("destination");
        ObjectNode target = null;
        String fromNum = ext;
        if (type.equals("chat")) {
            dest = dest.contains("@") ? dest.substring(0, dest.indexOf('@')) : dest;
            target = store.user(domain, dest);
            if (target == null) {
                return notFound("user " + dest);
            }
        } else {
            fromNum = r.p("from_num");
            String num = fromNum;
            if (filter("smsnumbers", n -> n.path("number").asText().equals(num) && n.path("dest").asText().equals(ext)
                    && n.path("domain").asText().equals(domain)).size() == 0) {
                return Req.Resp.error(400, "bad_request", "from_num " + fromNum + " is not an SMS number of " + Store.uid(u));
            }
        }
        ObjectNode s = null;
        for (ObjectNode x : sessionsOf(u)) {
            List<String> mem = members(x);
            boolean same = type.equals("chat") ? x.path("type").asText().equals("chat") && mem.contains(dest)
                    && mem.size() == (dest.equals(ext) ? 1 : 2)
                    : x.path("type").asText().equals("sms") && x.path("remote").asText().equals(dest) && x.path("smsani").asText().equals(fromNum);
            if (same) {
                s = x;
            }
        }
        if (s == null) {
            s = store.list("sessions").addObject().put("session_id", Store.randomHex(16)).put("domain", domain).put("type", type);
            s.putArray("members").add(ext);
            if (target != null && !dest.equals(ext)) {
                s.withArray("members").add(dest);
            }
            if (target == null) {
                s.put("remote", dest).put("smsani", fromNum);
            }
        }
        ObjectNode m = s.withArray("messages").addObject().put("id", Store.randomHex(8)).put("timestamp", Store.now())
                .put("type", type).put("text", r.p("message")).put("from_uid", Store.uid(u)).put("from_num", fromNum);
        ObjectNode status = s.with("status");
        for (String member : members(s)) {
            status.put(member, member.equals(ext) ? "read" : "unread");
        }
        if (target != null && !dest.equals(ext)) {
            ObjectNode event = m.deepCopy().put("status", "unread").put("term_uid", Store.uid(target))
                    .put("session_id", s.path("session_id").asText()).put("domain", domain).put("rx_hostname", r.host)
                    .put("user", dest).put("remote", ext).put("smsani", "");
            server.sendMessage(Store.uid(target), event);
        }
        return accepted(m.deepCopy().put("session_id", s.path("session_id").asText()));
    }

    // ---- call history ----

    private static String userPart(String s) {
        return s.contains("@") ? s.substring(0, s.indexOf('@')) : s;
    }

    /**
     * Call records hold from/to ("ext@domain" for the domain's users, else a number); cdr shows
     * them in the older field set, cdr2 as name/number/type (0 out, 1 in, 2 missed, 3 out missed).
     */
    private Req.Resp cdrRead(Req r, ObjectNode u, boolean v2) {
        String uid = Store.uid(u);
        String domain = u.path("domain").asText();
        long from = r.has("start_date") ? Store.parseTime(r.p("start_date")) : Long.MIN_VALUE;
        long to = r.has("end_date") ? Store.parseTime(r.p("end_date")) : Long.MAX_VALUE;
        List<JsonNode> calls = new ArrayList<>();
        for (JsonNode c : store.list("cdrs")) {
            long at = Store.parseTime(c.path("time_start").asText());
            if ((c.path("from").asText().equals(uid) || c.path("to").asText().equals(uid)) && at >= from && at <= to) {
                calls.add(c);
            }
        }
        Comparator<JsonNode> byTime = Comparator.comparing(c -> c.path("time_start").asText());
        calls.sort(r.p("is_asc").equals("true") ? byTime : byTime.reversed());
        ArrayNode out = Store.JSON.createArrayNode();
        for (JsonNode c : calls) {
            boolean outgoing = c.path("from").asText().equals(uid);
            boolean answered = c.path("answered").asBoolean() && !c.path("vmail").asBoolean();
            String fromUri = "sip:" + (c.path("from").asText().contains("@") ? c.path("from").asText() : c.path("from").asText() + "@" + domain);
            String toUri = "sip:" + (c.path("to").asText().contains("@") ? c.path("to").asText() : c.path("to").asText() + "@" + domain);
            if (v2) {
                String name = outgoing ? c.path("to_name").asText() : c.path("from_name").asText();
                out.addObject().put("name", name.isEmpty() ? "null" : name)
                        .put("type", outgoing ? (answered ? "0" : "3") : (answered ? "1" : "2"))
                        .put("time_start", String.valueOf(Store.parseTime(c.path("time_start").asText()) / 1000))
                        .put("number", userPart(outgoing ? c.path("to").asText() : c.path("from").asText()))
                        .put("duration", c.path("duration").asInt());
            } else {
                out.addObject().put("orig_sub", c.path("from").asText().contains("@") ? userPart(c.path("from").asText()) : "")
                        .put("orig_from_uri", fromUri).put("orig_from_name", c.path("from_name").asText())
                        .put("orig_to_user", userPart(c.path("to").asText())).put("orig_to_uri", toUri)
                        .put("term_to_uri", c.path("vmail").asBoolean() ? "VMail" : toUri)
                        .put("time_start", c.path("time_start").asText())
                        .put("time_answer", answered ? c.path("time_start").asText() : "0")
                        .put("duration", c.path("duration").asInt());
            }
        }
        return ok(out);
    }

    // ---- answering rules ----

    private List<ObjectNode> ruleList(String uid) {
        List<ObjectNode> out = new ArrayList<>();
        for (JsonNode a : store.list("answerrules")) {
            if (a.path("owner").asText().equals(uid)) {
                out.add((ObjectNode) a);
            }
        }
        out.sort(Comparator.comparingInt(a -> a.path("priority").asInt()));
        return out;
    }

    private ArrayNode rules(String uid) {
        ArrayNode out = Store.JSON.createArrayNode();
        ruleList(uid).forEach(a -> out.add(without(a, "owner")));
        return out;
    }

    private Req.Resp ruleUpdate(Req r, String uid) {
        for (ObjectNode a : ruleList(uid)) {
            if (a.path("time_frame").asText().equals(r.p("time_frame"))) {
                r.params.forEach((k, v) -> {
                    if (!NOT_RULE_FIELDS.contains(k)) {
                        a.put(k, v);
                    }
                });
                return accepted(without(a, "owner"));
            }
        }
        return notFound("answer rule " + r.p("time_frame"));
    }

    /** priority[i] names a rule by its current priority; the i-th lowest priority goes to it. */
    private Req.Resp ruleReorder(Req r, String uid) {
        List<ObjectNode> rules = ruleList(uid);
        Map<String, ObjectNode> byPriority = new HashMap<>();
        List<Integer> sorted = new ArrayList<>();
        for (ObjectNode a : rules) {
            byPriority.put(a.path("priority").asText(), a);
            sorted.add(a.path("priority").asInt());
        }
        List<ObjectNode> order = new ArrayList<>();
        for (int i = 0; r.has("priority[" + i + "]"); i++) {
            ObjectNode a = byPriority.remove(r.p("priority[" + i + "]"));
            if (a == null) {
                return Req.Resp.error(400, "bad_request", "priority[" + i + "] names no rule or one named twice");
            }
            order.add(a);
        }
        if (!byPriority.isEmpty()) {
            return Req.Resp.error(400, "bad_request", "Every rule must be named once");
        }
        for (int i = 0; i < order.size(); i++) {
            order.get(i).put("priority", sorted.get(i));
        }
        return accepted(rules(uid));
    }

    // ---- push and calls ----

    private Req.Resp pushCreate(Req r, ObjectNode u) {
        String token = r.p("device_token");
        remove(store.list("push"), p -> p.path("device_token").asText().equals(token));
        ObjectNode p = store.list("push").addObject().put("uid", Store.uid(u)).put("device", r.p("device"))
                .put("device_token", token).put("network", r.p("network")).put("time", Store.now());
        return accepted(p);
    }

    private Req.Resp pushDelete(Req r, String uid) {
        boolean removed = remove(store.list("push"), p -> p.path("uid").asText().equals(uid)
                && p.path("device_token").asText().equals(r.p("device_token"))
                && (!r.has("device") || p.path("device").asText().equals(r.p("device"))));
        return removed ? accepted(obj().put("device_token", r.p("device_token"))) : notFound("push registration");
    }

    private Req.Resp callCreate(Req r, String uid) {
        ObjectNode c = store.list("calls").addObject().put("orig_callid", r.has("callid") ? r.p("callid") : store.newId("call"))
                .put("uid", uid).put("origination", r.p("origination")).put("destination", r.p("destination"))
                .put("time_start", Store.now()).put("recording", false);
        return accepted(c);
    }

    private Req.Resp callRecord(Req r, String uid) {
        for (JsonNode c : store.list("calls")) {
            if (c.path("uid").asText().equals(uid) && c.path("orig_callid").asText().equals(r.p("callid"))) {
                ((ObjectNode) c).put("recording", r.p("action").equals("record_on"));
                return accepted(c);
            }
        }
        return notFound("call " + r.p("callid"));
    }
}

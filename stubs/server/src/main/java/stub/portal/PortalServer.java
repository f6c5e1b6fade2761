// Stand-in for the hosted PBX portal and its provisioning service (not the real portal): HTTPS on
// this machine for the provisioning hosts, the OAuth2 token endpoint, the ns-api and the audio
// files, socket.io for chat events, and a small /__control/ endpoint for tests.
package stub.portal;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpServerExpectContinueHandler;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;

public final class PortalServer {
    private final Store store;
    private final NsApi api;
    private SocketIOServer io;
    /** Socket id to the uid that subscribed for chat on it. */
    private final Map<UUID, String> chatters = new HashMap<>();

    private PortalServer(Store store) {
        this.store = store;
        this.api = new NsApi(store, this);
    }

    public static void main(String[] args) {
        try {
            start();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void start() throws Exception {
        Store store = new Store(Path.of(setting("portal.seed", "PORTAL_SEED", "seed.json")),
                Long.parseLong(setting("portal.tokenLifetime", "PORTAL_TOKEN_LIFETIME", "3600")));
        String bind = setting("portal.bind", "PORTAL_BIND", "127.0.0.1");
        String keystore = setting("portal.keystore", "PORTAL_KEYSTORE", "target/tls/portal.p12");
        String password = setting("portal.keystorePassword", "PORTAL_KEYSTORE_PASSWORD", "changeit");
        PortalServer server = new PortalServer(store);
        server.startSocketIo(bind, Integer.parseInt(setting("portal.socketPort", "PORTAL_SOCKET_PORT", "8001")), keystore, password);
        server.startHttps(bind, Integer.parseInt(setting("portal.httpsPort", "PORTAL_HTTPS_PORT", "443")), keystore, password);
        System.out.println("portal stand-in ready");
    }

    private static String setting(String property, String env, String fallback) {
        String v = System.getProperty(property);
        if (v == null) {
            v = System.getenv(env);
        }
        return v == null || v.isEmpty() ? fallback : v;
    }

    // ---- HTTPS ----

    private void startHttps(String bind, int port, String keystore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SslContext ssl = SslContextBuilder.forServer(kmf).build();
        new ServerBootstrap().group(new NioEventLoopGroup(1), new NioEventLoopGroup())
                .channel(NioServerSocketChannel.class).option(ChannelOption.SO_REUSEADDR, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(ssl.newHandler(ch.alloc()), new HttpServerCodec(),
                                new HttpServerExpectContinueHandler(), new HttpObjectAggregator(32 << 20), new Handler());
                    }
                }).bind(bind, port).sync();
    }

    private final class Handler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest msg) {
            Req.Resp resp;
            try {
                resp = msg.decoderResult().isFailure() ? Req.Resp.error(400, "bad_request", "Malformed request")
                        : handle(toReq(msg));
            } catch (Exception e) {
                e.printStackTrace();
                resp = Req.Resp.error(500, "server_error", String.valueOf(e));
            }
            FullHttpResponse out = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    HttpResponseStatus.valueOf(resp.status), Unpooled.wrappedBuffer(resp.body));
            out.headers().set(HttpHeaderNames.CONTENT_TYPE, resp.type).set(HttpHeaderNames.CONTENT_LENGTH, resp.body.length);
            boolean keepAlive = HttpUtil.isKeepAlive(msg);
            if (keepAlive) {
                out.headers().set(HttpHeaderNames.CONNECTION, "keep-alive");
                ctx.writeAndFlush(out);
            } else {
                ctx.writeAndFlush(out).addListener(ChannelFutureListener.CLOSE);
            }
        }
    }

    private static Req toReq(FullHttpRequest msg) throws Exception {
        String host = msg.headers().get(HttpHeaderNames.HOST, "");
        if (host.indexOf(':') > 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        Req req = new Req(msg.method().name(), host, msg.uri(), msg.headers().get(HttpHeaderNames.AUTHORIZATION));
        if (msg.content().readableBytes() == 0) {
            return req;
        }
        if (HttpPostRequestDecoder.isMultipart(msg)) {
            HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), msg);
            try {
                for (InterfaceHttpData d : decoder.getBodyHttpDatas()) {
                    if (d instanceof FileUpload) {
                        req.file = ((FileUpload) d).get();
                        req.fileName = ((FileUpload) d).getFilename();
                    } else if (d instanceof Attribute) {
                        req.params.put(d.getName(), ((Attribute) d).getValue());
                    }
                }
            } finally {
                decoder.destroy();
            }
        } else {
            req.addForm(new String(ByteBufUtil.getBytes(msg.content()), StandardCharsets.UTF_8));
        }
        return req;
    }

    private Req.Resp handle(Req r) throws Exception {
        synchronized (store) {
            Req.Resp resp = route(r);
            if (r.path.startsWith("/__control/")) {
                return resp;
            }
            ArrayNode log = store.list("requests");
            ObjectNode entry = log.addObject().put("time", Store.now()).put("method", r.method).put("host", r.host)
                    .put("path", r.path).put("status", resp.status);
            entry.set("params", Store.JSON.valueToTree(r.params));
            while (log.size() > 300) {
                log.remove(0);
            }
            return resp;
        }
    }

    private Req.Resp route(Req r) throws Exception {
        String path = r.path.endsWith("/") ? r.path : r.path + "/";
        switch (path) {
            case "/__control/state/":
                return Req.Resp.json(200, store.snapshot(r.p("key")));
            case "/__control/reset/":
                store.reset();
                chatters.clear();
                io.getAllClients().forEach(SocketIOClient::disconnect);
                return Req.Resp.json(200, Store.JSON.createObjectNode().put("reset", true));
            case "/__control/apiversion/":
                store.data.put("apiversion", r.p("key"));
                return Req.Resp.json(200, Store.JSON.createObjectNode().put("apiversion", r.p("key")));
            case "/__control/expire/":
                store.expireAll();
                return Req.Resp.json(200, Store.JSON.createObjectNode().put("expired", store.accessTokens.size()));
            case "/mlp/devices/create/":
                return mlpDevice(r);
            case "/mlp/logs/create/":
                ObjectNode log = store.list("mlp_logs").addObject().put("time", Store.now()).put("host", r.host);
                log.set("params", Store.JSON.valueToTree(r.params));
                return Req.Resp.json(200, Store.JSON.createObjectNode().put("logs", store.list("mlp_logs").size()));
            case "/ns-api/oauth2/token/":
                return api.token(r);
            case "/ns-api/":
                return api.handle(r);
            default:
                if (r.path.startsWith("/media/")) {
                    return media(r.path);
                }
                return Req.Resp.error(404, "not_found", r.path);
        }
    }

    /** Provisioning: a device reports in; with a known server name it gets that server's settings. */
    private Req.Resp mlpDevice(Req r) {
        ObjectNode rec = store.list("mlp_devices").addObject().put("time", Store.now()).put("host", r.host);
        rec.set("params", Store.JSON.valueToTree(r.params));
        if (!r.has("server")) {
            return Req.Resp.json(200, Store.JSON.createObjectNode().put("status", "updated"));
        }
        JsonNode server = store.data.path("provisioning").get(r.p("server"));
        if (server == null) {
            return Req.Resp.error(404, "unknown_server", "No server named " + r.p("server"));
        }
        ObjectNode out = Store.JSON.createObjectNode();
        out.set("server", server);
        return Req.Resp.json(200, out);
    }

    /** /media/{vmail|greeting}/{domain}/{user}/{index}.wav: an uploaded file, or a tone as long as the record says. */
    private Req.Resp media(String path) {
        String[] p = path.split("/");
        if (p.length != 6 || !p[5].endsWith(".wav")) {
            return Req.Resp.error(404, "not_found", path);
        }
        byte[] uploaded = store.uploads.get(path);
        if (uploaded != null) {
            return new Req.Resp(200, "audio/x-wav", uploaded);
        }
        JsonNode rec = api.audioRecord(p[2], p[4] + "@" + p[3], p[5].substring(0, p[5].length() - 4));
        if (rec == null) {
            return Req.Resp.error(404, "not_found", path);
        }
        return new Req.Resp(200, "audio/x-wav", tone(Math.min(rec.path("length").asInt(1), 30)));
    }

    /** A 440 Hz tone, 8 kHz 16-bit mono PCM in a RIFF/WAVE file. */
    static byte[] tone(int seconds) {
        int samples = Math.max(seconds, 1) * 8000;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples * 2);
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(out, 36 + samples * 2, 4);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, 8000, 4);
        le(out, 16000, 4);
        le(out, 2, 2);
        le(out, 16, 2);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le(out, samples * 2, 4);
        for (int i = 0; i < samples; i++) {
            le(out, (int) (6000 * Math.sin(2 * Math.PI * 440 * i / 8000.0)), 2);
        }
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((v >> (8 * i)) & 0xff);
        }
    }

    // ---- socket.io ----

    private void startSocketIo(String bind, int port, String keystore, String password) throws Exception {
        Configuration cfg = new Configuration();
        cfg.setHostname(bind);
        cfg.setPort(port);
        cfg.getSocketConfig().setReuseAddress(true);
        cfg.setKeyStoreFormat("PKCS12");
        cfg.setKeyStore(new java.io.ByteArrayInputStream(Files.readAllBytes(Path.of(keystore))));
        cfg.setKeyStorePassword(password);
        io = new SocketIOServer(cfg);
        io.addEventListener("subscribe", Map.class, (client, sub, ack) -> subscribe(client, sub));
        io.addDisconnectListener(client -> {
            String uid;
            synchronized (store) {
                uid = chatters.remove(client.getSessionId());
            }
            if (uid != null) {
                sendAvailable(uid.substring(uid.indexOf('@') + 1));
            }
        });
        io.start();
    }

    /**
     * A subscription names its bearer token. "contacts" joins the domain's room, which gets
     * "chatavailable"; "chat" and "ucchat" join the user's room, which gets "uc-mesg", and make
     * the user available for chat.
     */
    private void subscribe(SocketIOClient client, Map<?, ?> sub) {
        String domain;
        String uid;
        synchronized (store) {
            Store.Token t = store.token(String.valueOf(sub.get("bearer")));
            if (t == null) {
                client.sendEvent("error", "invalid bearer token");
                return;
            }
            uid = Store.uid(t.user);
            domain = t.user.path("domain").asText();
            if ("contacts".equals(sub.get("type"))) {
                client.joinRoom("domain:" + domain);
            } else {
                client.joinRoom("user:" + uid);
                chatters.put(client.getSessionId(), uid);
            }
        }
        sendAvailable(domain);
    }

    private void sendAvailable(String domain) {
        TreeSet<String> exts = new TreeSet<>();
        synchronized (store) {
            for (String uid : chatters.values()) {
                if (uid.endsWith("@" + domain)) {
                    exts.add(uid.substring(0, uid.indexOf('@')));
                }
            }
        }
        io.getRoomOperations("domain:" + domain).sendEvent("chatavailable", (Object) exts.toArray(new String[0]));
    }

    void sendMessage(String uid, ObjectNode payload) {
        io.getRoomOperations("user:" + uid).sendEvent("uc-mesg", payload);
    }
}

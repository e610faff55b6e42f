package com.gallavia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.json.JSONObject;

/**
 * A small working replacement of the app's web service: the API over HTTPS and the picture host
 * over HTTP, on the hosts of the string resources pf_server_url_prod / pf_server_url_static_prod.
 * This is the core: start/stop, the route table (each area class registers its routes in the
 * constructor), request parsing, the PAI / encrypted body / X-Token checks and the replies.
 * API handlers run one at a time on one thread, so the Store needs no locking; the picture host
 * only reads photos (kept in concurrent maps).
 */
public final class ServerReplacement {

    public enum Access { PUBLIC, PRIVATE }

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    /** A route: method + path (a prefix on the picture host), optionally narrowed by a test on the request. */
    public static final class Route {
        final String method;
        final String path;
        final Access access;
        final Handler handler;
        Predicate<Request> when;
        boolean encrypted;
        /** Answers every path under its path (apiPrefix), not that path alone. */
        boolean prefix;

        Route(String method, String path, Access access, Handler handler) {
            this.method = method;
            this.path = path;
            this.access = access;
            this.handler = handler;
        }

        /** For endpoints shared by several app routes: this one answers only the requests it accepts. Tried before the routes without a test. */
        public Route when(Predicate<Request> test) {
            when = test;
            return this;
        }

        /** The body must come JNCryptor-encrypted (header X-EZEncrypted-Body, form field data); its JSON becomes the params. */
        public Route encrypted() {
            encrypted = true;
            return this;
        }
    }

    /** Same password as the app's webservices/encryption/Encrypt.java ENCRYPTION_KEY. */
    static final String ENCRYPTION_PASSWORD = "ENCRYPTION_PASSWORD_PLACEHOLDER";

    /** The cookie carrying the session (the X-Token's value), set on the first private request of a session. */
    static final String SESSION_COOKIE = "session";

    private static ServerReplacement shared;

    private final Store store;
    private final ChatServer chat;
    private final List<Route> apiRoutes = new ArrayList<>();
    private final List<Route> pictureRoutes = new ArrayList<>();
    private final Map<String, JSONObject> paiSeen = new ConcurrentHashMap<>();
    private HttpsServer api;
    private HttpServer pictures;
    private ExecutorService apiThread;
    private ExecutorService pictureThreads;
    /** Prints each request (-Dserver.log=true, or main). */
    public volatile boolean verbose = Boolean.getBoolean("server.log");

    public ServerReplacement(Store store) {
        this.store = store;
        chat = new ChatServer(this);
        // One line per area of routes.
        new AuthRoutes(this);
        new AppRoutes(this);
        new ProfileRoutes(this);
        new CriteriaRoutes(this);
        new PlaceRoutes(this);
        new PictureRoutes(this);
        new SearchRoutes(this);
        new BlacklistRoutes(this);
        new PhotoAccessRoutes(this);
        new FacebookRoutes(this);
        new AccountRoutes(this);
        new ProfileEditRoutes(this);
        new ShopRoutes(this);
        new AlbumRoutes(this);
        new FacebookGraphRoutes(this);
        new SocialRoutes(this);
        new ShellRoutes(this);
        new ListRoutes(this);
        new ChatRoutes(this);
    }

    public Store store() {
        return store;
    }

    /** The chat server's side: members' accounts and the alerts a route sends (ChatServer.alert). */
    public ChatServer chat() {
        return chat;
    }

    /** Registers an API route (HTTPS host); every /ws/ and /f/ path needs the PAI header. */
    public Route api(String method, String path, Access access, Handler handler) {
        Route route = new Route(method, path, access, handler);
        apiRoutes.add(route);
        return route;
    }

    /** Registers an API host route answering every path under this prefix (not /ws/ nor /f/: no PAI). */
    public Route apiPrefix(String method, String pathPrefix, Access access, Handler handler) {
        Route route = api(method, pathPrefix, access, handler);
        route.prefix = true;
        return route;
    }

    /** Registers a path prefix of the picture host (plain HTTP, no app headers). */
    public Route pictures(String pathPrefix, Handler handler) {
        Route route = new Route("GET", pathPrefix, Access.PUBLIC, handler);
        pictureRoutes.add(route);
        return route;
    }

    // ---------------------------------------------------------------- start / stop

    /** The server the tests and AppStart share: started once per JVM on the app's hosts. */
    public static synchronized ServerReplacement shared() throws Exception {
        if (shared == null) {
            ServerReplacement server = new ServerReplacement(Store.load(Store.root()));
            server.start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
            shared = server;
        }
        return shared;
    }

    public static void main(String[] args) throws Exception {
        ServerReplacement server = new ServerReplacement(Store.load(Store.root()));
        server.verbose = true;
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Server replacement: API https://" + server.store.apiHost
                + ", pictures http://" + server.store.pictureHost + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    public void start() throws Exception {
        apiThread = Executors.newSingleThreadExecutor();
        pictureThreads = Executors.newCachedThreadPool();
        api = HttpsServer.create(new InetSocketAddress("127.0.0.1", port(store.apiHost)), 50);
        api.setHttpsConfigurator(new HttpsConfigurator(sslContext(store.keystore)));
        api.createContext("/", exchange -> serve(exchange, true));
        api.setExecutor(apiThread);
        pictures = HttpServer.create(new InetSocketAddress("127.0.0.1", port(store.pictureHost)), 50);
        pictures.createContext("/", exchange -> serve(exchange, false));
        pictures.setExecutor(pictureThreads);
        api.start();
        pictures.start();
    }

    public void stop() {
        if (api != null) {
            api.stop(0);
            pictures.stop(0);
            apiThread.shutdownNow();
            pictureThreads.shutdownNow();
            chat.close();
            api = null;
        }
    }

    /** Forgets every member, session, photo and mail (on the API thread, between two requests). */
    public void reset() throws Exception {
        apiThread.submit(() -> {
            store.reset();
            return null;
        }).get();
    }

    private static int port(String host) {
        return Integer.parseInt(host.substring(host.lastIndexOf(':') + 1));
    }

    private static SSLContext sslContext(Path keystore) throws Exception {
        if (!Files.isRegularFile(keystore)) {
            throw new IllegalStateException("No certificate at " + keystore + ": the build makes it (mvn test-compile)");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, Store.KEYSTORE_PASSWORD.toCharArray());
        }
        // The first TLS provider: the JDK's alone, Conscrypt under Robolectric (which installs it
        // first; the JDK's own TLS classes then fail to initialise).
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, Store.KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        context.createSSLEngine(); // the provider's TLS classes initialise now, not at the first request
        return context;
    }

    // ---------------------------------------------------------------- dispatch

    private void serve(HttpExchange exchange, boolean apiHost) {
        Reply reply;
        Request request = null;
        try {
            request = Request.parse(exchange);
            reply = apiHost ? dispatchApi(request) : dispatchPictures(request);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.refuse(500, "Server error: " + e);
        }
        if (verbose) {
            System.out.println("[server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " -> " + reply.status + (request != null && request.user != null ? " (member " + request.user.id + ")" : ""));
        }
        try {
            reply.send(exchange);
        } catch (Exception e) {
            // client went away
        } finally {
            exchange.close();
        }
    }

    private Reply dispatchPictures(Request request) throws Exception {
        for (Route route : pictureRoutes) {
            if (route.method.equals(request.method) && request.path.startsWith(route.path)) {
                return route.handler.handle(request);
            }
        }
        return Reply.refuse(404, "Not found");
    }

    private Reply dispatchApi(Request request) throws Exception {
        Route route = null;
        boolean pathKnown = false;
        boolean methodKnown = false;
        // Routes with a test first, then the plain one of the same method and path.
        for (int pass = 0; pass < 2 && route == null; pass++) {
            for (Route candidate : apiRoutes) {
                if (!(candidate.prefix ? request.path.startsWith(candidate.path) : candidate.path.equals(request.path))) {
                    continue;
                }
                pathKnown = true;
                if (!candidate.method.equals(request.method)) {
                    continue;
                }
                methodKnown = true;
                if ((pass == 0) == (candidate.when != null) && (candidate.when == null || candidate.when.test(request))) {
                    route = candidate;
                    break;
                }
            }
        }
        if (route == null) {
            return !pathKnown ? Reply.refuse(404, "Not found")
                    : !methodKnown ? Reply.refuse(405, "Method not allowed")
                    : Reply.refuse(400, "Unexpected parameters");
        }
        if (request.path.startsWith("/ws/") || request.path.startsWith("/f/")) {
            Reply refused = checkPai(request);
            if (refused != null) {
                return refused;
            }
        }
        if (route.encrypted) {
            String data = request.param("data");
            if (!"true".equals(request.header("X-EZEncrypted-Body")) || data == null) {
                return Reply.refuse(400, "Encrypted body expected");
            }
            JSONObject fields;
            try {
                fields = new JSONObject(decrypt(data));
            } catch (Exception e) {
                return Reply.refuse(400, "Body cannot be decrypted");
            }
            request.params.clear();
            for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                String key = keys.next();
                request.add(key, fields.isNull(key) ? null : String.valueOf(fields.get(key)));
            }
        }
        String token = request.header("X-Token");
        if (token == null && route.access == Access.PUBLIC) {
            // The app sends no X-Token on public routes, but its HTTP client sends back the cookies.
            token = request.cookie(SESSION_COOKIE);
        }
        request.user = token == null ? null : store.memberOfToken(token);
        if (route.access == Access.PRIVATE && request.user == null) {
            return Reply.refuse(401, token == null ? "Not signed in" : "Session unknown or ended");
        }
        Reply reply = route.handler.handle(request);
        if (request.user != null && !token.equals(request.cookie(SESSION_COOKIE))) {
            reply.header("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly");
        }
        return reply;
    }

    /** PAI: JNCryptor text of {"appId": the app's package, "v": its version, "expire": unix seconds, not past}. */
    private Reply checkPai(Request request) {
        String pai = request.header("PAI");
        if (pai == null) {
            return Reply.refuse(403, "PAI header missing");
        }
        JSONObject json = paiSeen.get(pai);
        try {
            if (json == null) {
                json = new JSONObject(decrypt(pai));
                if (paiSeen.size() > 1000) {
                    paiSeen.clear();
                }
                paiSeen.put(pai, json);
            }
            String version = json.optString("v", "");
            long expire = Long.parseLong(json.getString("expire"));
            if (!store.appId.equals(json.optString("appId")) || version.isEmpty()) {
                return Reply.refuse(403, "Application not allowed");
            }
            if (expire < System.currentTimeMillis() / 1000) {
                return Reply.refuse(403, "PAI header expired");
            }
            if (store.minAppVersion != null && compareVersions(version, store.minAppVersion) < 0) {
                return Reply.fail("Please update the app.").header("X-Outdated-App-Version", "1");
            }
        } catch (Exception e) {
            return Reply.refuse(403, "PAI header unreadable");
        }
        return null;
    }

    /** "3.0.39" against "3.1": by number, part after part; a part's leading digits only. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(versionPart(x, i), versionPart(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static long versionPart(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() || digits.length() > 9 ? 0 : Long.parseLong(digits);
    }

    /** Base64 (no padding) of a JNCryptor v3 message made with the app's password. */
    static String decrypt(String base64) throws Exception {
        byte[] bytes = Base64.getDecoder().decode(base64.trim());
        return new String(new AES256JNCryptor().decryptData(bytes, ENCRYPTION_PASSWORD.toCharArray()), StandardCharsets.UTF_8);
    }
}

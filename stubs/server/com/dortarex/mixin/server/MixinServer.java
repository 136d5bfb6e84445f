package com.dortarex.mixin.server;

// Stands in for the app's server, which cannot be had: HTTPS on the one-way base (port 4429) and
// the two-way base (port 4430, client certificate from this CA required), POST form bodies,
// replies in the envelope {"errCode":"0","errMessage":"","data":...}; the long connection
// (LongConnServer, port 4431) pushes to logged-in users: longConn.push(userId, action, data); TPN
// (TpnServer, port 8110) tells a user's device off the long connection that messages wait; the
// call signalling (CallEndpoints, WebSocket over TLS, port 4433) rings and connects calls.
// Start: java ... com.dortarex.mixin.server.MixinServer [dataFolder] [host]; then console lines on standard input.
// Tests: MixinServer.start(folder, "127.0.0.1", 0, 0) (free ports) ... stop().

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

public class MixinServer {
    public static final int ONE_WAY_PORT = 4429;
    public static final int TWO_WAY_PORT = 4430;
    /** Port of the long connection, announced in index/getip. */
    public static final int PUSH_PORT = 4431;

    /** The session the app keeps (sent as this header on every call after login). */
    static final String SESSION_HEADER = "sessionid";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** An endpoint: returns the reply's data (or a Raw reply); throws ApiError for an error code. */
    public interface Endpoint {
        Object handle(Call call) throws Exception;
    }

    /** A reply outside the envelope (getip's bare array, version/index, pages, files). */
    public static class Raw {
        final String contentType;
        final byte[] body;

        public Raw(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }

        public static Raw json(Object value) {
            return new Raw("application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** 1006 when the console ended the account's authorization (expire), for its login and every call. */
    static void checkAuthorized(ServerStore.Account account) throws ApiError {
        if (account.expired) throw new ApiError("1006", "The authorization of this account has expired");
    }

    /** An error reply: errCode, errMessage and (for 1019) data. */
    public static class ApiError extends Exception {
        final String code;
        final Object data;

        public ApiError(String code, String message) {
            this(code, message, null);
        }

        public ApiError(String code, String message, Object data) {
            super(message);
            this.code = code;
            this.data = data;
        }
    }

    private static class Route {
        final boolean twoWay;
        final Endpoint endpoint;

        Route(boolean twoWay, Endpoint endpoint) {
            this.twoWay = twoWay;
            this.endpoint = endpoint;
        }
    }

    final ServerStore store;
    final CertAuthority ca;
    final String host;
    private final Map<String, Route> routes = new HashMap<>();
    private HttpsServer oneWay;
    private HttpsServer twoWay;
    private ExecutorService executor;
    final AccountEndpoints accounts;
    /** The cloud drive; the message endpoints record a shared cloud file through it. */
    final CloudEndpoints cloud;
    /** Groups, and the system notices; the message endpoints hand it group recalls and what a user missed. */
    final GroupEndpoints groups;
    /** The assistant and the users' PCs, which the console speaks for. */
    final CustomerEndpoints customers;
    /** The long connection: push(userId, action, data), isOnline(userId), on(frameType, handler). */
    public final LongConnServer longConn = new LongConnServer(this);
    /** The TPN push server: tpn.notify(userId) when a message waits for a user off the long connection. */
    public final TpnServer tpn = new TpnServer(this);
    private final CallEndpoints calls;

    private MixinServer(File dataDir, String host) throws Exception {
        this.host = host;
        this.store = new ServerStore(dataDir);
        this.ca = new CertAuthority();
        this.accounts = new AccountEndpoints(this);
        new MessageEndpoints(this);
        new SettingEndpoints(this);
        new CreditEndpoints(this);
        new ContactEndpoints(this);
        new ScheduleEndpoints(this);
        new FaceEndpoints(this);
        new PageEndpoints(this);
        new DeptEndpoints(this);
        this.cloud = new CloudEndpoints(this);
        this.groups = new GroupEndpoints(this);
        this.customers = new CustomerEndpoints(this);
        this.calls = new CallEndpoints(this);
    }

    public static void main(String[] args) throws Exception {
        File dir = args.length > 0 ? new File(args[0]) : new File(System.getProperty("java.io.tmpdir"), "mixin-server");
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        MixinServer server = start(dir, host, ONE_WAY_PORT, TWO_WAY_PORT);
        System.out.println("Stand-in server for the app: one-way " + server.oneWayUrl() + ", two-way "
                + server.twoWayUrl() + ", long connection " + server.pushHost() + ", TPN " + server.tpnHost() + ", calls " + server.webrtcHost() + ", data in " + dir.getAbsolutePath());
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty()) System.out.println(server.console(line));
        }
    }

    /**
     * One console line: "department <account> [path/of/department]" places an account ("" takes it out);
     * "assistant <account> <text>" / "pc <account> <text>": the assistant or the account's PC writes to it;
     * "notice <text>" sends every account a system notice ("notice <title> | <text>" an announcement); "group <name> | <account> ..." sets up a group
     * that the stand-in's operator owns and invites the accounts to it; "affiche <group> | <title> | <text>",
     * "affiche-edit <group> | <title> | <new title> | <text>" and "affiche-delete <group> | <title>": the operator's notices there;
     * "expire <account>" ends the account's authorization (1006); "update <versionCode> [forced] [<file>]" offers that build
     * (the file its APK), forced (1009) or not.
     */
    public String console(String line) {
        String[] words = line.trim().split("\\s+", 3);
        if (words[0].equals("expire") && words.length > 1) return expire(words[1]);
        if (words[0].equals("update") && words.length > 1) {
            try {
                synchronized (store) {
                    return accounts.consoleUpdate(line.trim().split("\\s+"));
                }
            } catch (IOException e) {
                return String.valueOf(e);
            }
        }
        if ((words[0].equals("assistant") || words[0].equals("pc")) && words.length == 3) {
            return customers.console(words[0], words[1], words[2]);
        }
        if (words[0].equals("notice") && words.length > 1) return systemNotice(line.trim().substring(6).trim());
        if (words[0].equals("group") && line.contains("|")) {
            String[] parts = line.trim().substring(5).split("\\|", 2);
            synchronized (store) {
                return groups.consoleGroup(parts[0].trim(), parts[1].trim().split("\\s+"));
            }
        }
        if (words[0].startsWith("affiche") && line.contains("|")) {
            String[] parts = line.trim().substring(words[0].length()).split("\\|");
            for (int i = 0; i < parts.length; i++) parts[i] = parts[i].trim();
            synchronized (store) {
                return groups.consoleAffiche(words[0], parts);
            }
        }
        if (!words[0].equals("department") || words.length < 2) {
            return "commands: department <account> [path/of/department], assistant <account> <text>, pc <account> <text>, notice <text>, group <name> | <account> ..., affiche <group> | <title> | <text>, affiche-edit <group> | <title> | <new title> | <text>, affiche-delete <group> | <title>, expire <account>, update <versionCode> [forced] [<file>]";
        }
        try {
            setDepartment(words[1], words.length > 2 ? words[2] : "");
            return words[1] + " is in the department \"" + store.byLogin(words[1]).department + "\"";
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    /** Ends the account's authorization: every call it makes from then on is answered 1006. */
    public String expire(String account) {
        synchronized (store) {
            ServerStore.Account user = store.byLogin(account);
            if (user == null) return "no account " + account;
            user.expired = true;
            store.save();
            return "the authorization of " + account + " has ended";
        }
    }

    /** Sends every account a system notice (system_notice on the long connection, else at its next login). */
    public String systemNotice(String text) {
        synchronized (store) {
            return groups.sendSystemNotice(text);
        }
    }

    /** Places the account (user name, mobile or e-mail) in the department at path ("Head Office/Research"). */
    public void setDepartment(String account, String path) {
        DeptEndpoints.setDepartment(store, account, path);
    }

    public static MixinServer start(File dataDir) throws Exception {
        return start(dataDir, "127.0.0.1", ONE_WAY_PORT, TWO_WAY_PORT);
    }

    /**
     * Port 0 picks a free port; the bases then name the port taken. The long connection takes a free
     * port as well when the one-way port is 0, else PUSH_PORT.
     */
    public static MixinServer start(File dataDir, String host, int oneWayPort, int twoWayPort) throws Exception {
        MixinServer server = new MixinServer(dataDir, host);
        server.listen(oneWayPort, twoWayPort, oneWayPort == 0 ? 0 : PUSH_PORT);
        return server;
    }

    public void stop() {
        longConn.stop();
        tpn.stop();
        calls.stop();
        if (oneWay != null) oneWay.stop(0);
        if (twoWay != null) twoWay.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    /** Test-only: makes the account (user name, mobile or e-mail) VIP for a year. No endpoint reaches this. */
    public void makeVip(String account) {
        synchronized (store) {
            ServerStore.Account user = store.byLogin(account);
            if (user == null) throw new IllegalArgumentException("no account " + account);
            user.isVip = 1;
            user.deadline = System.currentTimeMillis() + 365L * 24 * 3600 * 1000;
            store.save();
        }
    }

    /** The last verification code sent to a mobile number or e-mail address (as printed), or null. */
    public String lastCaptcha(String target) {
        return accounts.lastCaptcha(target);
    }

    public ServerStore store() {
        return store;
    }

    public String oneWayUrl() {
        return "https://" + host + ":" + oneWay.getAddress().getPort() + "/";
    }

    public String twoWayUrl() {
        return "https://" + host + ":" + twoWay.getAddress().getPort() + "/";
    }

    /** The long connection as the stored setting push_host holds it: host:port. */
    public String pushHost() {
        return host + ":" + longConn.port();
    }

    /** The TPN server as the stored setting tpn_host holds it: host:port. */
    public String tpnHost() {
        return host + ":" + tpn.port();
    }

    /** The call signalling as the stored setting webrtc_host holds it: host:port. */
    public String webrtcHost() {
        return host + ":" + calls.port();
    }

    /** The four bases index/getip answers: one-way, two-way, push host:port, TPN host:port. */
    List<String> hosts() {
        return Arrays.asList(oneWayUrl(), twoWayUrl(), pushHost(), tpnHost());
    }

    /** Adds an endpoint; path as the app builds it ("/v1/user/login"); twoWay: only on the two-way base. */
    public void route(String path, boolean twoWay, Endpoint endpoint) {
        routes.put(path, new Route(twoWay, endpoint));
    }

    private void listen(int oneWayPort, int twoWayPort, int pushPort) throws Exception {
        KeyStore serverKey = KeyStore.getInstance("PKCS12");
        serverKey.load(null, null);
        serverKey.setKeyEntry("server", ca.keyStore.getKey("server", CertAuthority.PASSWORD), CertAuthority.PASSWORD,
                ca.keyStore.getCertificateChain("server"));
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(serverKey, CertAuthority.PASSWORD);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", ca.caCert);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);

        SSLContext oneWayContext = SSLContext.getInstance("TLS");
        oneWayContext.init(keys.getKeyManagers(), null, null);
        SSLContext twoWayContext = SSLContext.getInstance("TLS");
        twoWayContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        executor = Executors.newCachedThreadPool();
        oneWay = HttpsServer.create(new InetSocketAddress(host, oneWayPort), 0);
        oneWay.setHttpsConfigurator(new HttpsConfigurator(oneWayContext));
        oneWay.createContext("/", exchange -> handle(exchange, false));
        oneWay.setExecutor(executor);
        twoWay = HttpsServer.create(new InetSocketAddress(host, twoWayPort), 0);
        twoWay.setHttpsConfigurator(new HttpsConfigurator(twoWayContext) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        twoWay.createContext("/", exchange -> handle(exchange, true));
        twoWay.setExecutor(executor);
        oneWay.start();
        twoWay.start();
        longConn.listen(host, pushPort, twoWayContext);
        tpn.listen(host, pushPort == 0 ? 0 : TpnServer.PORT);
        calls.listen(host, pushPort == 0 ? 0 : CallEndpoints.PORT, oneWayContext);
    }

    private void handle(HttpExchange exchange, boolean twoWayBase) {
        try {
            // The app's bases end in "/" and some paths start with one ("//version/index"), which
            // URI would read as an authority: take the request target as sent.
            String path = exchange.getRequestURI().toString().replaceFirst("^[a-zA-Z]+://[^/]*", "");
            path = path.replaceFirst("[?#].*$", "").replaceAll("/+", "/");
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Route route = routes.get(path);
            if (route == null) {
                send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object result;
            String code = "0";
            String message = "";
            try {
                if (route.twoWay && !twoWayBase) {
                    // Reached the one-way base: point the app at the right bases again.
                    throw new ApiError("1019", "This call goes to the two-way base", hosts());
                }
                Call call = new Call(this, exchange, twoWayBase);
                synchronized (store) {
                    result = route.endpoint.handle(call);
                }
            } catch (ApiError e) {
                code = e.code;
                message = e.getMessage();
                result = e.data != null ? e.data : new Object[0];
            }
            if (result instanceof Raw) {
                send(exchange, 200, ((Raw) result).contentType, ((Raw) result).body);
                return;
            }
            send(exchange, 200, "application/json; charset=utf-8",
                    GSON.toJson(envelope(code, message, result)).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    /** Accepts connections until the socket closes, each served on a thread of its own. */
    static void serveEach(java.net.ServerSocket socket, String name, java.util.function.Consumer<java.net.Socket> serve) {
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    java.net.Socket connection = socket.accept();
                    new Thread(() -> serve.accept(connection), name).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, name + "-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public static Map<String, Object> envelope(String code, String message, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("errCode", code);
        reply.put("errMessage", message == null ? "" : message);
        reply.put("data", data == null ? new LinkedHashMap<String, Object>() : data);
        return reply;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /** One call: its form fields (urlencoded or multipart, plus the query), files, session and client certificate. */
    public static class Call {
        public final MixinServer server;
        public final HttpExchange exchange;
        public final boolean twoWay;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();

        Call(MixinServer server, HttpExchange exchange, boolean twoWay) throws IOException {
            this.server = server;
            this.exchange = exchange;
            this.twoWay = twoWay;
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) parseForm(query);
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim());
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value.trim();
        }

        /** The field, or error 1001 when it is missing or empty. */
        public String require(String name) throws ApiError {
            String value = param(name);
            if (value.isEmpty()) throw new ApiError("1001", "Missing field: " + name);
            return value;
        }

        public long longParam(String name, long fallback) {
            try {
                return (long) Double.parseDouble(param(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        public boolean hasSession() {
            String id = exchange.getRequestHeaders().getFirst(SESSION_HEADER);
            return id != null && !id.isEmpty();
        }

        /**
         * The logged-in user; error 1003 ("not logged in") when the session is missing or stale, or
         * on the two-way base when the client certificate belongs to someone else; 1009 (forced update)
         * when the app is older than a forced build offered; 1006 when the console ended the account's
         * authorization.
         */
        public ServerStore.Account user() throws ApiError {
            Long userId = server.store.sessionUser(exchange.getRequestHeaders().getFirst(SESSION_HEADER));
            ServerStore.Account user = userId == null ? null : server.store.byId(userId);
            if (user == null) throw new ApiError("1003", "Not logged in");
            if (twoWay) {
                X509Certificate cert = clientCert();
                if (cert == null || !user.username.equalsIgnoreCase(CertAuthority.commonName(cert))) {
                    throw new ApiError("1003", "Not logged in");
                }
            }
            server.accounts.checkForcedUpdate(exchange.getRequestHeaders().getFirst("User-Agent"));
            checkAuthorized(user);
            return user;
        }

        /** The client certificate of the two-way base, or null. */
        public X509Certificate clientCert() {
            if (!(exchange instanceof HttpsExchange)) return null;
            try {
                Certificate[] chain = ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
                return chain.length == 0 ? null : (X509Certificate) chain[0];
            } catch (SSLPeerUnverifiedException e) {
                return null;
            }
        }

        private void parseForm(String text) throws IOException {
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            // ISO-8859-1 keeps one char per byte, so parts can be cut as text and turned back to bytes.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String headers = part.substring(0, split);
                String content = part.substring(split + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (!name.find()) continue;
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (headers.contains("filename=")) {
                    files.put(name.group(1), bytes);
                } else {
                    params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}

/* Stand-in for the driver app's backend (not the real one): a small HTTP server (JDK HttpServer + Gson) that answers every endpoint the app calls, with the rules kept in BackendState; start it in-process from tests or standalone with main(port, seed.json). */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP front of the stand-in backend. Use a base URL without a path (e.g. http://10.0.2.2:8080/ on
 * an emulator, or {@link #baseUrl()}) so the app's relative and root-relative paths land on the same
 * routes. The update calls the app annotates with the obfuscated HTTP-method annotation are answered
 * on both PATCH and PUT.
 *
 * <pre>
 * BackendServer server = BackendServer.start(0, Paths.get("src/test/resources/backend/seed.json"));
 * String code = server.lastCodeSentTo("5550100001");  // after the app asked for a code
 * server.state().expireAccessTokensOf("101");          // next authenticated call gets 401
 * server.stop();
 * </pre>
 */
public final class BackendServer {

    /** One request as the route handlers see it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String rawQuery;
        public final Map<String, String> query;
        public final String contentType;
        public final byte[] body;
        public final Matcher match;
        public final String userId;

        Request(String method, String path, String rawQuery, Map<String, String> query, String contentType, byte[] body, Matcher match, String userId) {
            this.method = method;
            this.path = path;
            this.rawQuery = rawQuery;
            this.query = query;
            this.contentType = contentType;
            this.body = body;
            this.match = match;
            this.userId = userId;
        }

        /** The body as a JSON object (an empty body reads as {}). */
        JsonObject json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) return new JsonObject();
            JsonElement e;
            try {
                e = GSON.fromJson(text, JsonElement.class);
            } catch (JsonParseException ex) {
                throw new BadRequest("Malformed JSON body");
            }
            if (e == null || !e.isJsonObject()) throw new BadRequest("A JSON object body is expected");
            return e.getAsJsonObject();
        }

        List<Multipart.Part> parts() {
            if (!Multipart.isMultipart(contentType)) throw new BadRequest("multipart/form-data body expected");
            try {
                return Multipart.parse(contentType, body);
            } catch (IllegalArgumentException ex) {
                throw new BadRequest("Malformed multipart body: " + ex.getMessage());
            }
        }
    }

    private interface Handler {
        BackendState.Result handle(BackendState s, Request r);
    }

    private static final class Route {
        final Set<String> methods;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;

        Route(String methods, String regex, boolean auth, Handler handler) {
            this.methods = new LinkedHashSet<>(Arrays.asList(methods.split("\\|")));
            this.pattern = Pattern.compile(regex);
            this.auth = auth;
            this.handler = handler;
        }
    }

    private static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    private static final Gson GSON = new Gson();
    /** Method set for the endpoints the app marks with the obfuscated HTTP-method annotation. */
    private static final String UPDATE = "PATCH|PUT";
    private static final List<Route> ROUTES = new ArrayList<>();

    static {
        // No Authorization header on these.
        route("POST", "/api/authentication/send_verification_code", false, (s, r) -> s.sendVerificationCode(r.json()));
        route("POST", "/api/authentication/verify_otp", false, (s, r) -> s.verifyOtp(r.json()));
        route("POST", "/oauth/token", false, (s, r) -> s.refreshToken(r.query));
        route("GET", "/mobile/job_event_properties(_[A-Za-z0-9]+)?\\.json", false, (s, r) -> BackendState.ok(s.eventProperties()));
        route("GET", "/(api/v1/|mobile/)?environments(\\.json)?", false, (s, r) -> BackendState.ok(s.environments()));
        route("POST", "/services/([^/]+/[^/]+/[^/]+)", false, (s, r) -> s.slackMessage(r.match.group(1), r.json()));
        // Authenticated API.
        route("GET", "/api/v1/users/me", true, (s, r) -> s.currentUser(r.userId));
        route(UPDATE, "/api/v1/users/sign_in_off", true, (s, r) -> s.signInOff(r.userId, r.query));
        route(UPDATE, "/api/v1/users/add_push_notification_identity", true, (s, r) -> s.addPushIdentity(r.userId, r.query));
        route("POST", "/api/v1/users/error_report_data", true, (s, r) -> s.errorReport(r.userId, r.json()));
        route(UPDATE, "/api/v1/users/([^/]+)", true, (s, r) -> Multipart.isMultipart(r.contentType)
                ? s.updateUserPhoto(r.userId, r.match.group(1), r.parts())
                : s.updateUser(r.userId, r.match.group(1), r.json()));
        route("GET", "/api/v1/jobs", true, (s, r) -> s.pendingJobs(r.userId, r.query));
        route("GET", "/api/v1/jobs/completed_jobs", true, (s, r) -> s.completedJobs(r.userId, r.query));
        route(UPDATE, "/api/v1/jobs/([^/]+)/change_job_event", true, (s, r) -> s.changeJobEvent(r.userId, r.match.group(1), r.json()));
        route(UPDATE, "/api/v1/jobs/([^/]+)/location_tracking", true, (s, r) -> s.locationTracking(r.userId, r.match.group(1), r.json()));
        route("POST", "/api/v1/driver_latest_locations", true, (s, r) -> s.driverLatestLocation(r.userId, r.json()));
        route(UPDATE, "/api/v1/appointments/update_vehicle_details", true, (s, r) -> s.updateVehicleDetails(r.userId, r.json()));
        route("GET", "/api/v1/appointments/pickup_data", true, (s, r) -> s.pickupData(r.userId, r.query));
        route("POST", "/api/v1/appointments/pickup_details", true, (s, r) -> s.pickupUpload(r.userId, r.query, r.parts()));
        route("GET", "/api/v1/notifications", true, (s, r) -> s.notificationList(r.userId, r.query));
        route("DELETE", "/api/v1/notifications/([^/]+)", true, (s, r) -> s.deleteNotification(r.userId, r.match.group(1)));
        route("POST", "/api/v1/notifications/notify_drivers_location_customer", true, (s, r) -> s.notifyCustomer(r.userId, r.query));
        route("GET", "/api/v1/auto_match/job_request_details", true, (s, r) -> s.jobRequestDetails(r.userId, r.query));
        route(UPDATE, "/api/v1/auto_match/accept_reject_job_request", true, (s, r) -> s.acceptRejectJobRequest(r.userId, r.json()));
    }

    private static void route(String methods, String regex, boolean auth, Handler handler) {
        ROUTES.add(new Route(methods, regex, auth, handler));
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final BackendState state;

    private BackendServer(HttpServer http, ExecutorService pool, BackendState state) {
        this.http = http;
        this.pool = pool;
        this.state = state;
    }

    /** Starts on 127.0.0.1:port (0 picks a free port) with the state seeded from the JSON file. */
    public static BackendServer start(int port, Path seedJson) throws IOException {
        return start(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), seedJson);
    }

    public static BackendServer start(InetSocketAddress address, Path seedJson) throws IOException {
        JsonObject seed;
        try (Reader reader = Files.newBufferedReader(seedJson, StandardCharsets.UTF_8)) {
            seed = GSON.fromJson(reader, JsonObject.class);
        }
        return start(address, new BackendState(seed));
    }

    /** Starts with an already built state (e.g. from a seed assembled in a test). */
    public static BackendServer start(InetSocketAddress address, BackendState state) throws IOException {
        HttpServer http = HttpServer.create(address, 0);
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        BackendServer server = new BackendServer(http, pool, state);
        http.createContext("/", server::handle);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:port/ (ends with a slash, as Retrofit needs). */
    public String baseUrl() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + port() + "/";
    }

    public BackendState state() {
        return state;
    }

    /** The last text the stand-in SMS gateway "sent" to the number, or null. */
    public String lastTextTo(String phone) {
        return state.lastTextTo(phone);
    }

    /** The 6-digit code in the last text to the number (its second word, as the app reads it), or null. */
    public String lastCodeSentTo(String phone) {
        String text = state.lastTextTo(phone);
        if (text == null) return null;
        String[] words = text.split(" ");
        return words.length > 1 && words[1].matches("\\d{6}") ? words[1] : null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase();
        URI uri = ex.getRequestURI();
        String path = uri.getPath();
        String rawQuery = uri.getRawQuery();
        int status = 500;
        String userId = null;
        try {
            byte[] body = readAll(ex.getRequestBody());
            if (method.equals("GET") && path.startsWith("/uploads/")) {
                byte[] file = state.file(path);
                status = file == null ? 404 : 200;
                if (file == null) {
                    send(ex, BackendState.error(404, "File not found"));
                } else {
                    ex.getResponseHeaders().set("Content-Type", state.fileType(path));
                    ex.sendResponseHeaders(200, file.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(file);
                    }
                }
                return;
            }
            Set<String> allowed = new LinkedHashSet<>();
            for (Route route : ROUTES) {
                Matcher m = route.pattern.matcher(path);
                if (!m.matches()) continue;
                if (!route.methods.contains(method)) {
                    allowed.addAll(route.methods);
                    continue;
                }
                if (route.auth) {
                    userId = state.authenticate(ex.getRequestHeaders().getFirst("Authorization"));
                    if (userId == null) {
                        BackendState.Result denied = BackendState.error(401, "Invalid or expired access token")
                                .header("WWW-Authenticate", "Bearer error=\"invalid_token\"");
                        status = denied.status;
                        send(ex, denied);
                        return;
                    }
                }
                Request request = new Request(method, path, rawQuery, parseQuery(rawQuery),
                        ex.getRequestHeaders().getFirst("Content-Type"), body, m, userId);
                BackendState.Result result;
                try {
                    result = route.handler.handle(state, request);
                } catch (BadRequest bad) {
                    result = BackendState.error(400, bad.getMessage());
                }
                status = result.status;
                send(ex, absolutize(result, ex));
                return;
            }
            BackendState.Result result = allowed.isEmpty() ? BackendState.error(404, "No route for " + path)
                    : BackendState.error(405, "Method " + method + " not allowed").header("Allow", String.join(", ", allowed));
            status = result.status;
            send(ex, result);
        } catch (RuntimeException e) {
            status = 500;
            send(ex, BackendState.error(500, "Internal error: " + e));
        } finally {
            state.logRequest(method, path, rawQuery, status, userId);
            ex.close();
        }
    }

    /** Turns stored /uploads/... paths in url/signature_url/picture_url into absolute URLs for the caller's host. */
    private static BackendState.Result absolutize(BackendState.Result result, HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) host = ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort();
        String base = "http://" + host;
        if (result.body != null) prefix(result.body, base);
        return result;
    }

    private static void prefix(JsonElement e, String base) {
        if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) prefix(item, base);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : new ArrayList<>(o.entrySet())) {
                JsonElement v = entry.getValue();
                String key = entry.getKey();
                if (v.isJsonPrimitive() && (key.equals("url") || key.equals("signature_url") || key.equals("picture_url"))
                        && v.getAsString().startsWith("/uploads/")) {
                    o.addProperty(key, base + v.getAsString());
                } else {
                    prefix(v, base);
                }
            }
        }
    }

    private void send(HttpExchange ex, BackendState.Result result) throws IOException {
        byte[] bytes = BackendState.utf8(state.toJson(result.body));
        for (Map.Entry<String, String> h : result.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(result.status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parseQuery(String raw) {
        if (raw == null || raw.isEmpty()) return Collections.emptyMap();
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(decode(key), decode(value));
        }
        return query;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    /** Standalone use: java -cp gson.jar:classes backend.BackendServer [port] [seed.json]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = Paths.get(args.length > 1 ? args[1] : "src/test/resources/backend/seed.json");
        BackendServer server = start(port, seed);
        server.state().setSmsLog(line -> System.out.println("[sms] " + line));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("backend stand-in listening on " + server.baseUrl() + " (seed " + seed + ")");
    }
}

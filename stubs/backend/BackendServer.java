/*
 * Stand-in for the driver app's backend (not the real one): a small HTTP server (JDK HttpServer +
 * Gson) that answers every endpoint the app calls, with the rules kept in BackendState. It starts
 * in-process or standalone with main(port, seed.json).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP front of the stand-in backend. Use a base URL without a path (e.g. http://10.0.2.2:8080/ on
 * an emulator, or http://localhost:port/) so the app's relative and root-relative paths land on
 * the same routes.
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
    private static final class Request {
        final Map<String, String> query;
        final String contentType;
        final byte[] body;
        final Matcher match;
        final String userId;

        Request(Map<String, String> query, String contentType, byte[] body, Matcher match, String userId) {
            this.query = query;
            this.contentType = contentType;
            this.body = body;
            this.match = match;
            this.userId = userId;
        }

        JsonObject json() {
            return GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        }

        List<Multipart.Part> parts() {
            return Multipart.parse(contentType, body);
        }
    }

    private interface Handler {
        BackendState.Result handle(BackendState s, Request r);
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;

        Route(String method, String regex, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.auth = auth;
            this.handler = handler;
        }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final List<Route> ROUTES = new ArrayList<>();

    static {
        // No Authorization header on these.
        route("POST", "/api/authentication/send_verification_code", false, (s, r) -> s.sendVerificationCode(r.json()));
        route("POST", "/api/authentication/verify_otp", false, (s, r) -> s.verifyOtp(r.json()));
        route("POST", "/oauth/token", false, (s, r) -> s.refreshToken(r.query));
        route("GET", "/mobile/job_event_properties_prod\\.json", false, (s, r) -> BackendState.ok(s.eventProperties()));
        // Slack-style webhook path: any three segments are accepted and no token is needed, and
        // the message is only checked, never posted anywhere (see BackendState.slackMessage).
        route("POST", "/services/[^/]+/[^/]+/[^/]+", false, (s, r) -> BackendState.slackMessage(r.json()));
        // Authenticated API.
        route("GET", "/api/v1/users/me", true, (s, r) -> s.currentUser(r.userId));
        route("PATCH", "/api/v1/users/sign_in_off", true, (s, r) -> s.signInOff(r.userId, r.query));
        route("PATCH", "/api/v1/users/add_push_notification_identity", true, (s, r) -> s.addPushIdentity(r.userId, r.query));
        route("POST", "/api/v1/users/error_report_data", true, (s, r) -> s.errorReport(r.json()));
        route("PATCH", "/api/v1/users/[^/]+", true, (s, r) -> Multipart.isMultipart(r.contentType)
                ? s.updateUserPhoto(r.userId, r.parts())
                : s.updateUser(r.userId, r.json()));
        route("GET", "/api/v1/jobs", true, (s, r) -> s.pendingJobs(r.userId, r.query));
        route("GET", "/api/v1/jobs/completed_jobs", true, (s, r) -> s.completedJobs(r.userId, r.query));
        route("PATCH", "/api/v1/jobs/([^/]+)/change_job_event", true, (s, r) -> s.changeJobEvent(r.userId, r.match.group(1), r.json()));
        route("PATCH", "/api/v1/jobs/([^/]+)/location_tracking", true, (s, r) -> s.locationTracking(r.match.group(1), r.json()));
        route("POST", "/api/v1/driver_latest_locations", true, (s, r) -> s.driverLatestLocation(r.userId, r.json()));
        route("PATCH", "/api/v1/appointments/update_vehicle_details", true, (s, r) -> s.updateVehicleDetails(r.json()));
        route("GET", "/api/v1/appointments/pickup_data", true, (s, r) -> s.pickupData(r.query));
        route("POST", "/api/v1/appointments/pickup_details", true, (s, r) -> s.pickupUpload(r.query, r.parts()));
        route("GET", "/api/v1/notifications", true, (s, r) -> s.notificationList(r.userId, r.query));
        route("DELETE", "/api/v1/notifications/([^/]+)", true, (s, r) -> s.deleteNotification(r.userId, r.match.group(1)));
        route("POST", "/api/v1/notifications/notify_drivers_location_customer", true, (s, r) -> s.notifyCustomer(r.userId, r.query));
        route("GET", "/api/v1/auto_match/job_request_details", true, (s, r) -> s.jobRequestDetails(r.userId, r.query));
        route("PATCH", "/api/v1/auto_match/accept_reject_job_request", true, (s, r) -> s.acceptRejectJobRequest(r.userId, r.json()));
    }

    private static void route(String method, String regex, boolean auth, Handler handler) {
        ROUTES.add(new Route(method, regex, auth, handler));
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
        JsonObject seed;
        try (Reader reader = Files.newBufferedReader(seedJson, StandardCharsets.UTF_8)) {
            seed = GSON.fromJson(reader, JsonObject.class);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        BackendServer server = new BackendServer(http, pool, new BackendState(seed));
        http.createContext("/", server::handle);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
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
        return text == null ? null : text.split(" ")[1];
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        URI uri = ex.getRequestURI();
        String path = uri.getPath();
        int status = 500;
        try {
            // Uploads are served from the in-memory map that BackendState.storeFile fills, so
            // every stored photo and signature is gone after stop() or a restart.
            if (method.equals("GET") && path.startsWith("/uploads/")) {
                byte[] file = state.file(path);
                if (file == null) {
                    status = send(ex, BackendState.error(404, "File not found"));
                } else {
                    ex.getResponseHeaders().set("Content-Type", state.fileType(path));
                    status = 200;
                    ex.sendResponseHeaders(status, file.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(file);
                    }
                }
                return;
            }
            status = send(ex, answer(ex, method, uri));
        } catch (RuntimeException e) {
            status = send(ex, BackendState.error(500, "Internal error: " + e));
        } finally {
            state.logRequest(method, path, status);
            ex.close();
        }
    }

    /** The answer of the route the request matches: 401 without a valid token where one is needed, 404 without a route. */
    private BackendState.Result answer(HttpExchange ex, String method, URI uri) throws IOException {
        for (Route route : ROUTES) {
            Matcher m = route.pattern.matcher(uri.getPath());
            if (!route.method.equals(method) || !m.matches()) continue;
            String userId = null;
            if (route.auth) {
                userId = state.authenticate(ex.getRequestHeaders().getFirst("Authorization"));
                if (userId == null) return BackendState.error(401, "Invalid or expired access token");
            }
            Request request = new Request(parseQuery(uri.getRawQuery()), ex.getRequestHeaders().getFirst("Content-Type"),
                    ex.getRequestBody().readAllBytes(), m, userId);
            return absolutize(route.handler.handle(state, request), ex);
        }
        return BackendState.error(404, "No route for " + method + " " + uri.getPath());
    }

    /** Turns stored /uploads/... paths in url/signature_url/picture_url into absolute URLs for the caller's host. */
    private static BackendState.Result absolutize(BackendState.Result result, HttpExchange ex) {
        prefix(result.body, "http://" + ex.getRequestHeaders().getFirst("Host"));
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

    /** Writes the answer out; returns its status. */
    private static int send(HttpExchange ex, BackendState.Result result) throws IOException {
        byte[] bytes = GSON.toJson(result.body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(result.status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        return result.status;
    }

    private static Map<String, String> parseQuery(String raw) {
        if (raw == null) return Collections.emptyMap();
        Map<String, String> query = new HashMap<>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    /** Standalone use: java -cp gson.jar:classes backend.BackendServer port seed.json. */
    public static void main(String[] args) throws IOException {
        BackendServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        server.state.setSmsLog(line -> System.out.println("[sms] " + line));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("backend stand-in listening on http://127.0.0.1:" + server.http.getAddress().getPort()
                + "/ (seed " + args[1] + ")");
    }
}

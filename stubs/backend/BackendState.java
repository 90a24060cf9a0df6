/* Stand-in for the driver app's backend (not the real one): the in-memory state and business rules (OTP login, OAuth tokens, drivers, jobs and their event sequences, tracks, proof uploads, notifications, job requests, error reports), seeded from a JSON file and read by tests. */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * All state of the stand-in backend and the rules that change it. Every public method is
 * synchronized; read methods return deep copies, so tests can keep and inspect them freely.
 * Endpoint methods return a {@link Result} (HTTP status + JSON body) that BackendServer writes out.
 */
public final class BackendState {

    /** The timestamp format the app parses: yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC. */
    public static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    public static final String IN_PROGRESS = "InProgress";
    public static final String COMPLETED = "Completed";
    public static final String PENDING = "Pending";

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern MILEAGE = Pattern.compile("^\\d+(\\.\\d+)?$");
    private static final String[] VEHICLE_KEYS = {"vehicle_make", "vehicle_model", "vehicle_year", "vehicle_color",
            "vehicle_oil_type", "vehicle_mileage", "vehicle_registration_number", "driver_notes"};
    private static final int MAX_OTP_ATTEMPTS = 5;

    /** HTTP status and JSON body of one answer. */
    public static final class Result {
        public final int status;
        public final JsonElement body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        Result(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }

        Result header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static final class Token {
        final String value;
        final String userId;
        final String clientId;
        final Instant createdAt;
        Instant expiresAt;
        boolean revoked;

        Token(String value, String userId, String clientId, Instant createdAt, Instant expiresAt) {
            this.value = value;
            this.userId = userId;
            this.clientId = clientId;
            this.createdAt = createdAt;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Otp {
        final String code;
        final Instant issuedAt;
        int failedAttempts;

        Otp(String code, Instant issuedAt) {
            this.code = code;
            this.issuedAt = issuedAt;
        }
    }

    private static final class Pickup {
        String notes;
        JsonObject signature;                                   // {file_name, url, size, uploaded_at}
        final Map<String, JsonObject> pictures = new LinkedHashMap<>(); // guid -> {guid, file_name, picture_url, size, uploaded_at}
    }

    private static final class Job {
        final JsonObject data;                                  // Job JSON (model keys + driver_id, completed_at)
        final List<JsonObject> eventLog = new ArrayList<>();    // full change_job_event bodies as received
        final JsonArray tracks = new JsonArray();               // location_tracking points
        final Map<String, Pickup> pickups = new LinkedHashMap<>(); // event_type -> proof

        Job(JsonObject data) {
            this.data = data;
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private Clock clock = Clock.systemUTC();
    private ZoneId zone = ZoneOffset.UTC;
    private String organizationName = "Service Center";
    private boolean enforceClientCredentials = true;
    private long tokenLifetimeSeconds = 7200;
    private long otpLifetimeSeconds = 600;
    private String smsAppHash = "";
    private Consumer<String> smsLog;
    private long idCounter = 100000;

    private final List<JsonObject> clients = new ArrayList<>();
    private JsonArray environments = new JsonArray();
    private JsonObject eventProperties = new JsonObject();
    private final Map<String, JsonObject> eventsByCode = new HashMap<>();
    private final Map<String, List<String>> sequences = new HashMap<>();

    private final Map<String, JsonObject> users = new LinkedHashMap<>();          // id -> User JSON
    private final Map<String, String> userIdByPhone = new HashMap<>();             // digits -> id
    private final Map<String, JsonObject> devices = new HashMap<>();               // user id -> device info
    private final Map<String, Otp> otps = new HashMap<>();                         // digits -> code
    private final Map<String, List<String>> smsOutbox = new LinkedHashMap<>();     // digits -> texts
    private final Map<String, Token> accessTokens = new LinkedHashMap<>();
    private final Map<String, Token> refreshTokens = new LinkedHashMap<>();
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    private final Map<String, JsonObject> jobRequests = new LinkedHashMap<>();
    private final List<JsonObject> notifications = new ArrayList<>();
    private final List<JsonObject> pushes = new ArrayList<>();
    private final List<JsonObject> errorReports = new ArrayList<>();
    private final List<JsonObject> slackMessages = new ArrayList<>();
    private final List<JsonObject> proximityAlerts = new ArrayList<>();
    private final Map<String, JsonArray> driverLocations = new LinkedHashMap<>(); // driver id -> [{location, at}]
    private final Map<String, byte[]> files = new HashMap<>();                     // /uploads/... -> bytes
    private final Map<String, String> fileTypes = new HashMap<>();
    private final List<JsonObject> requestLog = new ArrayList<>();

    // ------------------------------------------------------------------ seeding

    /** Builds the state from the seed document (layout: see seed.json and the class comment of BackendServer). */
    public BackendState(JsonObject seed) {
        if (seed.has("organization_name")) organizationName = seed.get("organization_name").getAsString();
        if (seed.has("enforce_client_credentials")) enforceClientCredentials = seed.get("enforce_client_credentials").getAsBoolean();
        if (seed.has("token_lifetime_seconds")) tokenLifetimeSeconds = seed.get("token_lifetime_seconds").getAsLong();
        if (seed.has("otp_lifetime_seconds")) otpLifetimeSeconds = seed.get("otp_lifetime_seconds").getAsLong();
        if (seed.has("sms_app_hash")) smsAppHash = seed.get("sms_app_hash").getAsString();
        if (seed.has("time_zone")) zone = ZoneId.of(seed.get("time_zone").getAsString());
        for (JsonElement c : array(seed, "clients")) clients.add(c.getAsJsonObject().deepCopy());
        environments = array(seed, "environments").deepCopy();

        eventProperties = seed.has("event_properties") ? seed.getAsJsonObject("event_properties").deepCopy() : new JsonObject();
        for (JsonElement e : array(eventProperties, "job_events")) {
            JsonObject ev = e.getAsJsonObject();
            eventsByCode.put(str(ev, "event_code"), ev);
        }
        for (JsonElement t : array(eventProperties, "job_types")) {
            JsonObject type = t.getAsJsonObject();
            List<String> seq = new ArrayList<>();
            for (JsonElement code : array(type, "sequence_of_events")) {
                if (!eventsByCode.containsKey(code.getAsString())) {
                    throw new IllegalArgumentException("job type " + str(type, "job_type") + " uses undefined event " + code.getAsString());
                }
                seq.add(code.getAsString());
            }
            if (seq.size() < 2) {
                throw new IllegalArgumentException("job type " + str(type, "job_type") + " needs at least two events");
            }
            sequences.put(str(type, "job_type"), seq);
        }

        JsonElement drivers = seed.get("drivers");
        if (drivers != null && drivers.isJsonObject()) {
            for (Map.Entry<String, JsonElement> d : drivers.getAsJsonObject().entrySet()) {
                JsonObject user = d.getValue().getAsJsonObject().deepCopy();
                user.addProperty("mobile_number", d.getKey());
                addUser(user);
            }
        } else if (drivers != null && drivers.isJsonArray()) {
            for (JsonElement d : drivers.getAsJsonArray()) addUser(d.getAsJsonObject().deepCopy());
        }
        for (JsonElement j : array(seed, "jobs")) addJob(j.getAsJsonObject());
        for (JsonElement r : array(seed, "job_requests")) addJobRequest(r.getAsJsonObject());
        for (JsonElement n : array(seed, "notifications")) addNotification(n.getAsJsonObject());
    }

    private void addUser(JsonObject user) {
        if (!user.has("id")) user.addProperty("id", nextId());
        user.addProperty("id", str(user, "id"));
        if (!user.has("sign_in")) user.addProperty("sign_in", false);
        String digits = digits(str(user, "mobile_number"));
        if (digits.isEmpty()) throw new IllegalArgumentException("driver " + str(user, "id") + " has no mobile_number");
        users.put(str(user, "id"), user);
        userIdByPhone.put(digits, str(user, "id"));
    }

    /** Adds (or replaces) a job; it must name a known job_type. Returns its id. */
    public synchronized String addJob(JsonObject jobJson) {
        JsonObject data = jobJson.deepCopy();
        if (!data.has("id")) data.addProperty("id", nextId());
        data.addProperty("id", str(data, "id"));
        String type = str(data, "job_type");
        if (!sequences.containsKey(type)) throw new IllegalArgumentException("job " + str(data, "id") + " has unknown job_type " + type);
        if (!data.has("status")) data.addProperty("status", PENDING);
        if (!data.has("job_events") || !data.get("job_events").isJsonArray()) data.add("job_events", new JsonArray());
        Job job = new Job(data);
        for (JsonElement p : array(data, "pickup_details")) {
            JsonObject pd = p.getAsJsonObject();
            Pickup pickup = new Pickup();
            pickup.notes = str(pd, "notes");
            if (!str(pd, "signature_url").isEmpty()) {
                pickup.signature = new JsonObject();
                pickup.signature.addProperty("url", str(pd, "signature_url"));
            }
            for (JsonElement pic : array(pd, "pictures")) {
                JsonObject picture = pic.getAsJsonObject().deepCopy();
                if (!picture.has("guid")) picture.addProperty("guid", nextId());
                pickup.pictures.put(str(picture, "guid"), picture);
            }
            job.pickups.put(str(pd, "event_type"), pickup);
        }
        data.remove("pickup_details");
        if (COMPLETED.equals(str(data, "status")) && !data.has("completed_at")) {
            JsonArray events = data.getAsJsonArray("job_events");
            String at = events.size() > 0 ? str(events.get(events.size() - 1).getAsJsonObject(), "created_at") : "";
            data.addProperty("completed_at", at.isEmpty() ? now() : at);
        }
        jobs.put(str(data, "id"), job);
        return str(data, "id");
    }

    /** Adds a job request (auto-match offer). Keys: id, status, driver_ids, customer/vehicle/address fields, job (template). */
    public synchronized String addJobRequest(JsonObject request) {
        JsonObject r = request.deepCopy();
        if (!r.has("id")) r.addProperty("id", nextId());
        r.addProperty("id", str(r, "id"));
        if (!r.has("status")) r.addProperty("status", "pending");
        if (!r.has("rejected_by")) r.add("rejected_by", new JsonArray());
        JsonObject template = r.has("job") ? r.getAsJsonObject("job") : new JsonObject();
        if (!sequences.containsKey(str(template, "job_type"))) {
            throw new IllegalArgumentException("job request " + str(r, "id") + " needs job.job_type of a known job type");
        }
        jobRequests.put(str(r, "id"), r);
        return str(r, "id");
    }

    /** Adds a notification to a driver's inbox (keys: id, driver_id, title, message, notification_type, scheduled_date, created_at, object_id). */
    public synchronized String addNotification(JsonObject notification) {
        JsonObject n = notification.deepCopy();
        if (!n.has("id")) n.addProperty("id", nextId());
        n.addProperty("id", str(n, "id"));
        if (!n.has("created_at")) n.addProperty("created_at", now());
        notifications.add(n);
        return str(n, "id");
    }

    /** Cancels (deletes) a job the way the back office would: the job disappears and a JOBDEL push is queued for its driver. */
    public synchronized boolean deleteJob(String jobId) {
        Job job = jobs.remove(jobId);
        if (job == null) return false;
        String driver = str(job.data, "driver_id");
        if (!driver.isEmpty()) push(driver, "Job cancelled", "Job " + jobId + " was cancelled", jobId, "JOBDEL", null);
        return true;
    }

    // ------------------------------------------------------------------ authentication

    /** Returns the user id of a valid access token taken from an Authorization header ("Bearer x" or "x"), else null. */
    public synchronized String authenticate(String authorization) {
        if (authorization == null) return null;
        String value = authorization.trim();
        if (value.regionMatches(true, 0, "Bearer ", 0, 7)) value = value.substring(7).trim();
        Token token = accessTokens.get(value);
        if (token == null || token.revoked || !clock.instant().isBefore(token.expiresAt)) return null;
        return users.containsKey(token.userId) ? token.userId : null;
    }

    /** POST api/authentication/send_verification_code: texts a fresh 6-digit code to a registered driver. */
    public synchronized Result sendVerificationCode(JsonObject body) {
        String phone = firstOf(body, "mobile_number", "mobile", "phone_number", "phone", "mobileNumber");
        if (phone.isEmpty()) return error(422, "mobile_number is required");
        String digits = digits(phone);
        if (!userIdByPhone.containsKey(digits)) return error(404, "No driver is registered with this mobile number");
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        otps.put(digits, new Otp(code, clock.instant()));
        String text = "<#> " + code + " is your verification code. It expires in " + (otpLifetimeSeconds / 60) + " minutes."
                + (smsAppHash.isEmpty() ? "" : " " + smsAppHash);
        sendSms(digits, text);
        return message(200, "Verification code sent");
    }

    /** POST api/authentication/verify_otp: accepts only the last code texted to the number; issues tokens. */
    public synchronized Result verifyOtp(JsonObject body) {
        String phone = firstOf(body, "mobile_number");
        String otp = str(body, "otp");
        if (phone.isEmpty() || otp.isEmpty()) return error(422, "mobile_number and otp are required");
        String clientId = str(body, "client_id");
        // A fresh app process sends empty client credentials here (they are set only after this
        // call succeeds), so they are checked only when given.
        if (enforceClientCredentials && !clientId.isEmpty() && !clientMatches(clientId, str(body, "client_secret"))) {
            return oauthError(401, "invalid_client", "Unknown client or wrong client secret");
        }
        String digits = digits(phone);
        String userId = userIdByPhone.get(digits);
        if (userId == null) return error(404, "No driver is registered with this mobile number");
        Otp sent = otps.get(digits);
        if (sent == null) return error(422, "No verification code was requested for this number");
        if (clock.instant().isAfter(sent.issuedAt.plusSeconds(otpLifetimeSeconds))) {
            otps.remove(digits);
            return error(422, "The verification code has expired, please request a new one");
        }
        if (!sent.code.equals(otp.trim())) {
            if (++sent.failedAttempts >= MAX_OTP_ATTEMPTS) otps.remove(digits);
            return error(422, "Invalid verification code");
        }
        otps.remove(digits);
        JsonObject user = users.get(userId);
        String deviceToken = str(body, "device_token");
        if (!deviceToken.isEmpty()) user.addProperty("push_notification_identity", deviceToken);
        JsonObject device = devices.computeIfAbsent(userId, k -> new JsonObject());
        for (String key : new String[]{"os_version", "os_type", "device_name", "device_token"}) {
            if (body.has(key)) device.add(key, body.get(key).deepCopy());
        }
        JsonObject token = issueTokens(userId, clientId);
        JsonObject entry = new JsonObject();
        entry.addProperty("id", nextId());
        entry.addProperty("organization_name", organizationName);
        entry.add("user", user.deepCopy());
        entry.add("token", token);
        JsonArray list = new JsonArray();
        list.add(entry);
        JsonObject response = new JsonObject();
        response.add("auth_tokens", list);
        return ok(response);
    }

    /** POST oauth/token (grant_type=refresh_token, query parameters): rotates the token pair. */
    public synchronized Result refreshToken(Map<String, String> query) {
        String grant = query.getOrDefault("grant_type", "");
        if (!"refresh_token".equals(grant)) return oauthError(400, "unsupported_grant_type", "Only grant_type=refresh_token is supported");
        String refresh = query.getOrDefault("refresh_token", "");
        if (refresh.isEmpty()) return oauthError(400, "invalid_request", "refresh_token is required");
        String clientId = query.getOrDefault("client_id", "");
        if (enforceClientCredentials && !clientMatches(clientId, query.getOrDefault("client_secret", ""))) {
            return oauthError(401, "invalid_client", "Unknown client or wrong client secret");
        }
        Token old = refreshTokens.get(refresh);
        if (old == null || old.revoked || !users.containsKey(old.userId)) {
            return oauthError(400, "invalid_grant", "The refresh token is invalid, expired or revoked");
        }
        if (enforceClientCredentials && !old.clientId.isEmpty() && !old.clientId.equals(clientId)) {
            return oauthError(400, "invalid_grant", "The refresh token was issued to another client");
        }
        old.revoked = true;
        return ok(issueTokens(old.userId, clientId.isEmpty() ? old.clientId : clientId));
    }

    private JsonObject issueTokens(String userId, String clientId) {
        Instant now = clock.instant();
        Token access = new Token(randomToken(), userId, clientId, now, now.plusSeconds(tokenLifetimeSeconds));
        Token refresh = new Token(randomToken(), userId, clientId, now, Instant.MAX);
        accessTokens.put(access.value, access);
        refreshTokens.put(refresh.value, refresh);
        JsonObject t = new JsonObject();
        t.addProperty("access_token", access.value);
        t.addProperty("refresh_token", refresh.value);
        t.addProperty("token_type", "Bearer");
        t.addProperty("user_id", userId);
        t.addProperty("expires_in", tokenLifetimeSeconds);
        t.addProperty("created_at", now.getEpochSecond());
        t.add("scopes", new JsonArray());
        return t;
    }

    private boolean clientMatches(String id, String secret) {
        for (JsonObject c : clients) {
            if (str(c, "client_id").equals(id) && str(c, "client_secret").equals(secret)) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ users

    /** GET api/v1/users/me */
    public synchronized Result currentUser(String uid) {
        return ok(users.get(uid).deepCopy());
    }

    /** PATCH api/v1/users/{id} with a JSON body {id, first_name, middle_name, last_name, email}. */
    public synchronized Result updateUser(String uid, String pathId, JsonObject body) {
        if (!uid.equals(pathId)) return error(403, "You can only update your own profile");
        if (body.has("id") && !str(body, "id").isEmpty() && !uid.equals(str(body, "id"))) return error(422, "id does not match the path");
        if (body.has("first_name") && str(body, "first_name").trim().isEmpty()) return error(422, "First name can't be blank");
        String email = str(body, "email");
        if (!email.isEmpty() && !EMAIL.matcher(email).matches()) return error(422, "Email is invalid");
        JsonObject user = users.get(uid);
        for (String key : new String[]{"first_name", "middle_name", "last_name", "email"}) {
            if (body.has(key)) user.add(key, body.get(key).isJsonNull() ? JsonNull.INSTANCE : new JsonPrimitive(str(body, key).trim()));
        }
        return ok(user.deepCopy());
    }

    /** PATCH api/v1/users/{id} as multipart with the file part "image": stores the photo and serves it under /uploads. */
    public synchronized Result updateUserPhoto(String uid, String pathId, List<Multipart.Part> parts) {
        if (!uid.equals(pathId)) return error(403, "You can only update your own profile");
        Multipart.Part image = null;
        for (Multipart.Part p : parts) if (p.name.equals("image") && p.isFile()) image = p;
        if (image == null || image.data.length == 0) return error(422, "image is required");
        String path = storeFile("users/" + uid, nextId() + "-" + safeName(image.filename), image.data, image.contentType);
        JsonObject img = new JsonObject();
        img.addProperty("url", path);
        JsonObject user = users.get(uid);
        user.add("image", img);
        return ok(user.deepCopy());
    }

    /** PATCH /api/v1/users/sign_in_off?sign_in=true|false: the driver's duty flag. */
    public synchronized Result signInOff(String uid, Map<String, String> query) {
        String value = query.getOrDefault("sign_in", "");
        if (!value.equals("true") && !value.equals("false")) return error(422, "sign_in must be true or false");
        JsonObject user = users.get(uid);
        user.addProperty("sign_in", Boolean.parseBoolean(value));
        return ok(wrap("user", user.deepCopy()));
    }

    /** PATCH api/v1/users/add_push_notification_identity?user_id&push_notification_identity&os_type */
    public synchronized Result addPushIdentity(String uid, Map<String, String> query) {
        if (!uid.equals(query.getOrDefault("user_id", uid))) return error(403, "user_id does not match the signed-in driver");
        String identity = query.getOrDefault("push_notification_identity", "");
        if (identity.isEmpty()) return error(422, "push_notification_identity is required");
        JsonObject user = users.get(uid);
        user.addProperty("push_notification_identity", identity);
        devices.computeIfAbsent(uid, k -> new JsonObject()).addProperty("os_type_param", query.getOrDefault("os_type", ""));
        return ok(wrap("user", user.deepCopy()));
    }

    /** POST /api/v1/users/error_report_data {"error_report_data":[...]} */
    public synchronized Result errorReport(String uid, JsonObject body) {
        JsonElement data = body.get("error_report_data");
        if (data == null || !data.isJsonArray() || data.getAsJsonArray().size() == 0) return error(422, "error_report_data must be a non-empty array");
        for (JsonElement e : data.getAsJsonArray()) {
            if (!e.isJsonObject()) return error(422, "every error report must be an object");
        }
        for (JsonElement e : data.getAsJsonArray()) {
            JsonObject report = e.getAsJsonObject().deepCopy();
            report.addProperty("driver_id", uid);
            report.addProperty("received_at", now());
            errorReports.add(report);
        }
        JsonObject r = new JsonObject();
        r.addProperty("message", "Reported successfully.");
        r.addProperty("count", data.getAsJsonArray().size());
        return ok(r);
    }

    // ------------------------------------------------------------------ jobs

    /** GET api/v1/jobs?driver_id&per_page[&page]: the driver's jobs not yet completed; 404 {"message"} when there are none. */
    public synchronized Result pendingJobs(String uid, Map<String, String> query) {
        Result denied = checkDriverParam(uid, query.get("driver_id"));
        if (denied != null) return denied;
        List<Job> list = new ArrayList<>();
        for (Job job : jobs.values()) {
            if (uid.equals(str(job.data, "driver_id")) && !COMPLETED.equals(str(job.data, "status"))) list.add(job);
        }
        if (list.isEmpty()) return message(404, "No pending jobs found");
        list.sort(Comparator.comparing((Job j) -> IN_PROGRESS.equals(str(j.data, "status")) ? 0 : 1)
                .thenComparing(j -> str(j.data, "schedule_time")));
        return jobPage(list, query);
    }

    /** GET api/v1/jobs/completed_jobs?driver_id&date=yyyy-MM-dd&per_page: jobs completed on that day (server time zone). */
    public synchronized Result completedJobs(String uid, Map<String, String> query) {
        Result denied = checkDriverParam(uid, query.get("driver_id"));
        if (denied != null) return denied;
        LocalDate day;
        try {
            String date = query.getOrDefault("date", "");
            day = date.isEmpty() ? LocalDate.now(clock.withZone(zone)) : LocalDate.parse(date);
        } catch (DateTimeParseException e) {
            return error(422, "date must be yyyy-MM-dd");
        }
        List<Job> list = new ArrayList<>();
        for (Job job : jobs.values()) {
            if (uid.equals(str(job.data, "driver_id")) && COMPLETED.equals(str(job.data, "status"))
                    && day.equals(localDate(str(job.data, "completed_at")))) list.add(job);
        }
        list.sort(Comparator.comparing((Job j) -> str(j.data, "completed_at")).reversed());
        return jobPage(list, query);
    }

    /**
     * PATCH api/v1/jobs/{id}/change_job_event: records the next event of the job type's sequence.
     * The first event starts the job (InProgress), the last one completes it; anything else out of
     * order is refused with 422. Re-sending the latest recorded event is answered with the job unchanged.
     */
    public synchronized Result changeJobEvent(String uid, String jobId, JsonObject body) {
        Job job = jobs.get(jobId);
        if (job == null) return error(404, "Job not found");
        if (!uid.equals(str(job.data, "driver_id"))) return error(403, "This job is not assigned to you");
        String bodyDriver = str(body, "driver_id");
        if (!bodyDriver.isEmpty() && !bodyDriver.equals(uid)) return error(403, "driver_id does not match the signed-in driver");
        String code = str(body, "event_status");
        if (code.isEmpty()) return error(422, "event_status is required");
        List<String> seq = sequences.get(str(job.data, "job_type"));
        if (!seq.contains(code)) return error(422, "Event " + code + " is not part of job type " + str(job.data, "job_type"));
        JsonArray events = job.data.getAsJsonArray("job_events");
        String last = events.size() == 0 ? null : str(events.get(events.size() - 1).getAsJsonObject(), "event_status");
        if (code.equals(last)) return ok(wrap("job", renderJob(job)));
        if (COMPLETED.equals(str(job.data, "status"))) return error(422, "The job is already completed");
        int index = last == null ? 0 : seq.indexOf(last) + 1;
        if (index >= seq.size() || !code.equals(seq.get(index))) {
            return error(422, "Event " + code + " is out of order; the next event is " + (index < seq.size() ? seq.get(index) : "none"));
        }
        String lat = str(body, "latitude");
        String lng = str(body, "longitude");
        if (!validCoordinate(lat, 90) || !validCoordinate(lng, 180)) return error(422, "latitude and longitude are required");
        if (body.has("pictures_count")) {
            try {
                if (body.get("pictures_count").getAsInt() < 0) return error(422, "pictures_count must not be negative");
            } catch (RuntimeException e) {
                return error(422, "pictures_count must be a number");
            }
        }
        if (index == 0) {
            for (Job other : jobs.values()) {
                if (other != job && uid.equals(str(other.data, "driver_id")) && IN_PROGRESS.equals(str(other.data, "status"))) {
                    return error(422, "Finish job " + str(other.data, "id") + " before accepting another one");
                }
            }
        }
        String at = now();
        JsonObject recorded = new JsonObject();
        recorded.addProperty("latitude", lat);
        recorded.addProperty("longitude", lng);
        recorded.addProperty("event_status", code);
        recorded.addProperty("job_id", jobId);
        recorded.addProperty("event_message", str(eventsByCode.get(code), "event_message"));
        recorded.addProperty("created_at", at);
        events.add(recorded);
        JsonObject log = body.deepCopy();
        log.addProperty("received_at", at);
        job.eventLog.add(log);
        if (index == seq.size() - 1) {
            job.data.addProperty("status", COMPLETED);
            job.data.addProperty("completed_at", at);
        } else {
            job.data.addProperty("status", IN_PROGRESS);
            if (index == 0) job.data.addProperty("accepted_at", at);
        }
        return ok(wrap("job", renderJob(job)));
    }

    /** PATCH /api/v1/appointments/update_vehicle_details {job_id, vehicle_mileage, vehicle_color, vehicle_year, ...}. */
    public synchronized Result updateVehicleDetails(String uid, JsonObject body) {
        String jobId = firstOf(body, "job_id", "appointment_id", "id");
        if (jobId.isEmpty()) return error(422, "job_id is required");
        Job job = jobs.get(jobId);
        if (job == null) return error(404, "Job not found");
        if (!uid.equals(str(job.data, "driver_id"))) return error(403, "This job is not assigned to you");
        if (COMPLETED.equals(str(job.data, "status"))) return error(422, "The job is already completed");
        boolean any = false;
        for (String key : VEHICLE_KEYS) any |= body.has(key);
        if (!any) return error(422, "No vehicle details given");
        String year = str(body, "vehicle_year").trim();
        if (!year.isEmpty()) {
            int max = LocalDate.now(clock.withZone(zone)).getYear() + 1;
            if (!year.matches("\\d{4}") || Integer.parseInt(year) < 1900 || Integer.parseInt(year) > max) {
                return error(422, "vehicle_year must be a year between 1900 and " + max);
            }
        }
        String mileage = str(body, "vehicle_mileage").replace(",", "").trim();
        if (!mileage.isEmpty() && !MILEAGE.matcher(mileage).matches()) return error(422, "vehicle_mileage must be a number");
        for (String key : VEHICLE_KEYS) {
            if (body.has(key)) job.data.addProperty(key, key.equals("vehicle_mileage") ? mileage : str(body, key).trim());
        }
        JsonObject r = new JsonObject();
        r.add("job", renderJob(job));
        r.add("appointment", renderJob(job));
        return ok(r);
    }

    /** PATCH /api/v1/jobs/{job_id}/location_tracking {user_id, data:[{latitude, longitude, date_time}]}: appends the track. */
    public synchronized Result locationTracking(String uid, String jobId, JsonObject body) {
        Job job = jobs.get(jobId);
        if (job == null) return error(404, "Job not found");
        if (!uid.equals(str(job.data, "driver_id"))) return error(403, "This job is not assigned to you");
        String user = str(body, "user_id");
        if (!user.isEmpty() && !user.equals(uid)) return error(403, "user_id does not match the signed-in driver");
        if (job.data.getAsJsonArray("job_events").size() == 0) return error(422, "The job has not been started");
        JsonElement data = body.get("data");
        if (data == null || !data.isJsonArray() || data.getAsJsonArray().size() == 0) return error(422, "data must be a non-empty array");
        for (JsonElement e : data.getAsJsonArray()) {
            if (!e.isJsonObject()) return error(422, "every track point must be an object");
            JsonObject p = e.getAsJsonObject();
            if (!validCoordinate(str(p, "latitude"), 90) || !validCoordinate(str(p, "longitude"), 180)) return error(422, "invalid latitude/longitude in data");
            try {
                Instant.parse(str(p, "date_time"));
            } catch (DateTimeParseException ex) {
                return error(422, "date_time must be an ISO-8601 UTC timestamp");
            }
        }
        for (JsonElement e : data.getAsJsonArray()) {
            JsonObject point = e.getAsJsonObject().deepCopy();
            point.addProperty("user_id", uid);
            point.addProperty("received_at", now());
            job.tracks.add(point);
        }
        JsonObject r = new JsonObject();
        r.addProperty("message", "Location tracks saved");
        r.addProperty("count", data.getAsJsonArray().size());
        return ok(r);
    }

    /** POST /api/v1/driver_latest_locations {location:[lng, lat], driver_id}. */
    public synchronized Result driverLatestLocation(String uid, JsonObject body) {
        String driver = str(body, "driver_id");
        if (!driver.isEmpty() && !driver.equals(uid)) return error(403, "driver_id does not match the signed-in driver");
        JsonElement loc = body.get("location");
        if (loc == null || !loc.isJsonArray() || loc.getAsJsonArray().size() != 2) return error(422, "location must be [longitude, latitude]");
        String lng = loc.getAsJsonArray().get(0).getAsString();
        String lat = loc.getAsJsonArray().get(1).getAsString();
        if (!validCoordinate(lat, 90) || !validCoordinate(lng, 180)) return error(422, "location must be [longitude, latitude]");
        JsonObject entry = new JsonObject();
        entry.add("location", loc.deepCopy());
        entry.addProperty("received_at", now());
        driverLocations.computeIfAbsent(uid, k -> new JsonArray()).add(entry);
        return message(200, "Location saved");
    }

    // ------------------------------------------------------------------ proof of delivery

    /** POST /api/v1/appointments/pickup_details?job_id&event_type&notes, multipart: "signature" or "pictures[][picture]" + "pictures[][guid]". */
    public synchronized Result pickupUpload(String uid, Map<String, String> query, List<Multipart.Part> parts) {
        String jobId = query.getOrDefault("job_id", "");
        String eventType = query.getOrDefault("event_type", "");
        if (jobId.isEmpty() || eventType.isEmpty()) return error(422, "job_id and event_type are required");
        Job job = jobs.get(jobId);
        if (job == null) return error(404, "Job not found");
        if (!uid.equals(str(job.data, "driver_id"))) return error(403, "This job is not assigned to you");
        if (!eventsByCode.containsKey(eventType)) return error(422, "Unknown event_type " + eventType);
        if (job.data.getAsJsonArray("job_events").size() == 0) return error(422, "The job has not been started");
        Multipart.Part signature = null;
        List<Multipart.Part> pictures = new ArrayList<>();
        List<String> guids = new ArrayList<>();
        for (Multipart.Part p : parts) {
            if (p.name.equals("signature") && p.isFile()) signature = p;
            else if (p.name.equals("pictures[][picture]") && p.isFile()) pictures.add(p);
            else if (p.name.equals("pictures[][guid]")) guids.add(p.text().trim());
        }
        if (signature == null && pictures.isEmpty()) return error(422, "No signature or pictures in the upload");
        if (pictures.size() != guids.size()) return error(422, "Every picture needs exactly one guid");
        if (signature != null && signature.data.length == 0) return error(422, "The signature file is empty");
        for (int i = 0; i < pictures.size(); i++) {
            if (pictures.get(i).data.length == 0) return error(422, "A picture file is empty");
            if (guids.get(i).isEmpty()) return error(422, "A picture guid is empty");
        }
        Pickup pickup = job.pickups.computeIfAbsent(eventType, k -> new Pickup());
        String notes = query.getOrDefault("notes", "");
        if (!notes.isEmpty()) pickup.notes = notes;
        String dir = "jobs/" + jobId + "/" + eventType;
        if (signature != null) {
            JsonObject sig = new JsonObject();
            sig.addProperty("file_name", signature.filename);
            sig.addProperty("url", storeFile(dir, "signature-" + safeName(signature.filename), signature.data, signature.contentType));
            sig.addProperty("size", signature.data.length);
            sig.addProperty("uploaded_at", now());
            pickup.signature = sig;
        }
        for (int i = 0; i < pictures.size(); i++) {
            Multipart.Part p = pictures.get(i);
            JsonObject pic = new JsonObject();
            pic.addProperty("guid", guids.get(i));
            pic.addProperty("file_name", p.filename);
            pic.addProperty("picture_url", storeFile(dir, safeName(guids.get(i)) + "-" + safeName(p.filename), p.data, p.contentType));
            pic.addProperty("size", p.data.length);
            pic.addProperty("uploaded_at", now());
            pickup.pictures.put(guids.get(i), pic);
        }
        JsonObject r = new JsonObject();
        r.add("appointment", renderJob(job));
        if (!pictures.isEmpty()) {
            JsonArray ack = new JsonArray();
            for (String g : guids) ack.add(g);
            r.add("guids", ack);
        }
        return ok(r);
    }

    /** GET /api/v1/appointments/pickup_data?job_id&event_type: the stored proof (pictures always an array). */
    public synchronized Result pickupData(String uid, Map<String, String> query) {
        String jobId = query.getOrDefault("job_id", "");
        String eventType = query.getOrDefault("event_type", "");
        if (jobId.isEmpty() || eventType.isEmpty()) return error(422, "job_id and event_type are required");
        Job job = jobs.get(jobId);
        if (job == null) return error(404, "Job not found");
        if (!uid.equals(str(job.data, "driver_id"))) return error(403, "This job is not assigned to you");
        return ok(wrap("pickup_detail", renderPickup(jobId, eventType, job.pickups.get(eventType))));
    }

    // ------------------------------------------------------------------ notifications

    /** GET /api/v1/notifications?driver_id&per_page&filtered_date[&page]: newest first, filtered by created_at day. */
    public synchronized Result notificationList(String uid, Map<String, String> query) {
        Result denied = checkDriverParam(uid, query.get("driver_id"));
        if (denied != null) return denied;
        LocalDate day = null;
        String filter = query.getOrDefault("filtered_date", "");
        if (!filter.isEmpty()) {
            try {
                day = LocalDate.parse(filter);
            } catch (DateTimeParseException e) {
                return error(422, "filtered_date must be yyyy-MM-dd");
            }
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject n : notifications) {
            if (uid.equals(str(n, "driver_id")) && (day == null || day.equals(localDate(str(n, "created_at"))))) list.add(n);
        }
        list.sort(Comparator.comparing((JsonObject n) -> str(n, "created_at")).reversed());
        int perPage = perPage(query);
        int page = page(query);
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(list.size(), page * perPage); i++) items.add(list.get(i).deepCopy());
        JsonObject r = new JsonObject();
        r.add("notifications", items);
        if (list.isEmpty()) r.addProperty("message", day == null ? "No notifications found" : "No notifications found for " + filter);
        r.add("meta", wrap("pagination", pagination(page, perPage, list.size())));
        return ok(r);
    }

    /** DELETE /api/v1/notifications/{id} */
    public synchronized Result deleteNotification(String uid, String id) {
        for (Iterator<JsonObject> it = notifications.iterator(); it.hasNext(); ) {
            JsonObject n = it.next();
            if (str(n, "id").equals(id) && uid.equals(str(n, "driver_id"))) {
                it.remove();
                JsonObject r = new JsonObject();
                r.add("notifications", new JsonArray());
                r.addProperty("message", "Notification deleted");
                return ok(r);
            }
        }
        return error(404, "Notification not found");
    }

    /** POST /api/v1/notifications/notify_drivers_location_customer?job_id&distance&event_status: texts the customer. */
    public synchronized Result notifyCustomer(String uid, Map<String, String> query) {
        String jobId = query.getOrDefault("job_id", "");
        Job job = jobs.get(jobId);
        if (job == null) return error(404, "Job not found");
        if (!uid.equals(str(job.data, "driver_id"))) return error(403, "This job is not assigned to you");
        int distance;
        try {
            distance = Integer.parseInt(query.getOrDefault("distance", ""));
        } catch (NumberFormatException e) {
            return error(422, "distance must be a whole number of metres");
        }
        if (distance < 0) return error(422, "distance must not be negative");
        String event = query.getOrDefault("event_status", "");
        if (!sequences.get(str(job.data, "job_type")).contains(event)) return error(422, "Event " + event + " is not part of this job");
        JsonObject alert = new JsonObject();
        alert.addProperty("job_id", jobId);
        alert.addProperty("driver_id", uid);
        alert.addProperty("distance", distance);
        alert.addProperty("event_status", event);
        alert.addProperty("received_at", now());
        proximityAlerts.add(alert);
        String customerPhone = digits(str(job.data, "customer_phone_number"));
        if (!customerPhone.isEmpty()) {
            JsonObject driver = users.get(uid);
            sendSms(customerPhone, "Your driver " + str(driver, "first_name") + " is " + (distance > 0 ? "about " + distance + " m away" : "nearby") + ".");
        }
        return message(200, "Customer notified");
    }

    // ------------------------------------------------------------------ job requests (auto-match)

    /** GET /api/v1/auto_match/job_request_details?job_request_id */
    public synchronized Result jobRequestDetails(String uid, Map<String, String> query) {
        String id = query.getOrDefault("job_request_id", "");
        if (id.isEmpty()) return error(422, "job_request_id is required");
        JsonObject r = jobRequests.get(id);
        if (r == null) return error(404, "Job request not found");
        if (!offeredTo(r, uid)) return error(403, "This job request was not offered to you");
        boolean mine = "accepted".equals(str(r, "status")) && uid.equals(str(r, "accepted_by"));
        if (!mine && (!"pending".equals(str(r, "status")) || rejectedBy(r, uid))) return error(422, "This job request is no longer available");
        JsonObject template = r.getAsJsonObject("job");
        JsonObject result = new JsonObject();
        for (String key : new String[]{"customer_name", "contact_number", "pickup_address", "drop_address", "vehicle_make", "vehicle_model"}) {
            JsonElement v = r.has(key) ? r.get(key) : template.get(key);
            if (v != null) result.add(key, v.deepCopy());
        }
        if (!result.has("contact_number") && template.has("customer_phone_number")) result.add("contact_number", template.get("customer_phone_number").deepCopy());
        return ok(wrap("result", result));
    }

    /** PATCH /api/v1/auto_match/accept_reject_job_request {job_request_id, job_request_status: accepted|rejected, latitude, longitude, ...}. */
    public synchronized Result acceptRejectJobRequest(String uid, JsonObject body) {
        String id = str(body, "job_request_id");
        if (id.isEmpty()) return error(422, "job_request_id is required");
        String status = str(body, "job_request_status").toLowerCase(Locale.ROOT);
        if (!status.equals("accepted") && !status.equals("rejected")) return error(422, "job_request_status must be accepted or rejected");
        JsonObject r = jobRequests.get(id);
        if (r == null) return error(404, "Job request not found");
        if (!offeredTo(r, uid)) return error(403, "This job request was not offered to you");
        if (rejectedBy(r, uid)) return error(422, "You already rejected this job request");
        if (!"pending".equals(str(r, "status"))) return error(422, "This job request is already " + str(r, "status"));
        JsonObject response = new JsonObject();
        if (status.equals("accepted")) {
            if (!validCoordinate(str(body, "latitude"), 90) || !validCoordinate(str(body, "longitude"), 180)) {
                return error(422, "latitude and longitude are required to accept");
            }
            JsonObject jobJson = r.getAsJsonObject("job").deepCopy();
            for (String key : new String[]{"customer_name", "pickup_address", "drop_address", "vehicle_make", "vehicle_model"}) {
                if (!jobJson.has(key) && r.has(key)) jobJson.add(key, r.get(key).deepCopy());
            }
            if (!jobJson.has("customer_phone_number") && r.has("contact_number")) jobJson.add("customer_phone_number", r.get("contact_number").deepCopy());
            jobJson.addProperty("id", nextId());
            jobJson.addProperty("driver_id", uid);
            jobJson.addProperty("status", PENDING);
            jobJson.add("job_events", new JsonArray());
            String jobId = addJob(jobJson);
            r.addProperty("status", "accepted");
            r.addProperty("accepted_by", uid);
            r.addProperty("job_id", jobId);
            JsonObject answer = body.deepCopy();
            answer.addProperty("received_at", now());
            r.add("acceptance", answer);
            push(uid, "New job", "Job " + jobId + " is assigned to you", jobId, "NEWALLOC", str(jobJson, "schedule_time"));
            response.addProperty("message", "Job request accepted");
            response.addProperty("job_id", jobId);
        } else {
            r.getAsJsonArray("rejected_by").add(uid);
            JsonArray offered = r.has("driver_ids") ? r.getAsJsonArray("driver_ids") : null;
            if (offered == null || r.getAsJsonArray("rejected_by").size() >= offered.size()) r.addProperty("status", "rejected");
            response.addProperty("message", "Job request rejected");
        }
        return ok(response);
    }

    // ------------------------------------------------------------------ unauthenticated documents

    /** The job event properties document (GET .../job_event_properties_prod.json). */
    public synchronized JsonObject eventProperties() {
        return eventProperties.deepCopy();
    }

    /** The environments list (GET environments). */
    public synchronized JsonArray environments() {
        return environments.deepCopy();
    }

    /** POST services/{a}/{b}/{c}: a Slack-webhook-like sink; needs "text" or "blocks". */
    public synchronized Result slackMessage(String path, JsonObject body) {
        if (!body.has("text") && !(body.has("blocks") && body.get("blocks").isJsonArray())) {
            return new Result(400, new JsonPrimitive("invalid_payload"));
        }
        JsonObject m = body.deepCopy();
        m.addProperty("webhook_path", path);
        m.addProperty("received_at", now());
        slackMessages.add(m);
        return new Result(200, new JsonPrimitive("ok"));
    }

    /** Bytes of a stored upload by its /uploads/... path, or null. */
    public synchronized byte[] file(String path) {
        byte[] b = files.get(path);
        return b == null ? null : b.clone();
    }

    public synchronized String fileType(String path) {
        return fileTypes.getOrDefault(path, "application/octet-stream");
    }

    // ------------------------------------------------------------------ read access for tests

    /** Texts "sent" to a number (any formatting; compared by digits), oldest first. */
    public synchronized List<String> textsTo(String phone) {
        return new ArrayList<>(smsOutbox.getOrDefault(digits(phone), Collections.<String>emptyList()));
    }

    /** The last text "sent" to a number, or null. */
    public synchronized String lastTextTo(String phone) {
        List<String> texts = smsOutbox.get(digits(phone));
        return texts == null || texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    public synchronized JsonObject user(String id) {
        JsonObject u = users.get(id);
        return u == null ? null : u.deepCopy();
    }

    public synchronized JsonObject userByPhone(String phone) {
        String id = userIdByPhone.get(digits(phone));
        return id == null ? null : users.get(id).deepCopy();
    }

    /** Device data a driver reported (verify_otp fields, push registration's os_type parameter). */
    public synchronized JsonObject device(String userId) {
        JsonObject d = devices.get(userId);
        return d == null ? new JsonObject() : d.deepCopy();
    }

    /** The job as the API renders it (with pickup_details), or null. */
    public synchronized JsonObject job(String id) {
        Job job = jobs.get(id);
        return job == null ? null : renderJob(job);
    }

    public synchronized List<JsonObject> jobs() {
        List<JsonObject> list = new ArrayList<>();
        for (Job job : jobs.values()) list.add(renderJob(job));
        return list;
    }

    public synchronized String jobStatus(String id) {
        Job job = jobs.get(id);
        return job == null ? null : str(job.data, "status");
    }

    /** Event codes recorded on a job, in order. */
    public synchronized List<String> jobEventCodes(String id) {
        List<String> codes = new ArrayList<>();
        Job job = jobs.get(id);
        if (job != null) for (JsonElement e : job.data.getAsJsonArray("job_events")) codes.add(str(e.getAsJsonObject(), "event_status"));
        return codes;
    }

    /** The change_job_event bodies accepted for a job, as received (device status fields included). */
    public synchronized List<JsonObject> jobEventLog(String id) {
        List<JsonObject> list = new ArrayList<>();
        Job job = jobs.get(id);
        if (job != null) for (JsonObject o : job.eventLog) list.add(o.deepCopy());
        return list;
    }

    /** Track points received for a job. */
    public synchronized JsonArray tracks(String jobId) {
        Job job = jobs.get(jobId);
        return job == null ? new JsonArray() : job.tracks.deepCopy();
    }

    /** Every driver_latest_locations entry of a driver ({location:[lng,lat], received_at}). */
    public synchronized JsonArray driverLocations(String driverId) {
        JsonArray a = driverLocations.get(driverId);
        return a == null ? new JsonArray() : a.deepCopy();
    }

    /** The latest [lng, lat] a driver reported, or null. */
    public synchronized JsonArray latestLocation(String driverId) {
        JsonArray a = driverLocations.get(driverId);
        return a == null || a.size() == 0 ? null : a.get(a.size() - 1).getAsJsonObject().getAsJsonArray("location").deepCopy();
    }

    /** The stored proof for a job event (same shape as pickup_data's pickup_detail, plus notes and sizes). */
    public synchronized JsonObject uploads(String jobId, String eventType) {
        Job job = jobs.get(jobId);
        return job == null ? null : renderPickup(jobId, eventType, job.pickups.get(eventType));
    }

    public synchronized List<JsonObject> notifications(String driverId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject n : notifications) if (driverId == null || driverId.equals(str(n, "driver_id"))) list.add(n.deepCopy());
        return list;
    }

    public synchronized JsonObject jobRequest(String id) {
        JsonObject r = jobRequests.get(id);
        return r == null ? null : r.deepCopy();
    }

    public synchronized List<JsonObject> errorReports() {
        return copies(errorReports);
    }

    public synchronized List<JsonObject> slackMessages() {
        return copies(slackMessages);
    }

    public synchronized List<JsonObject> proximityAlerts() {
        return copies(proximityAlerts);
    }

    /** Push payloads the backend would have sent ({to_driver, push_notification_identity, data:{...}}). */
    public synchronized List<JsonObject> pushes() {
        return copies(pushes);
    }

    /** Every request served ({method, path, query, status, user_id, at}). */
    public synchronized List<JsonObject> requestLog() {
        return copies(requestLog);
    }

    /** Access tokens issued so far ({token, user_id, client_id, created_at, expires_at, revoked, valid}). */
    public synchronized List<JsonObject> issuedAccessTokens() {
        return describe(accessTokens);
    }

    public synchronized List<JsonObject> issuedRefreshTokens() {
        return describe(refreshTokens);
    }

    // ------------------------------------------------------------------ control for tests

    /** Makes an access token expire now (the next call with it gets 401). */
    public synchronized boolean expireAccessToken(String token) {
        Token t = accessTokens.get(token.regionMatches(true, 0, "Bearer ", 0, 7) ? token.substring(7).trim() : token);
        if (t == null) return false;
        t.expiresAt = clock.instant();
        return true;
    }

    /** Expires every access token of a user; returns how many. */
    public synchronized int expireAccessTokensOf(String userId) {
        int n = 0;
        for (Token t : accessTokens.values()) if (t.userId.equals(userId) && clock.instant().isBefore(t.expiresAt)) {
            t.expiresAt = clock.instant();
            n++;
        }
        return n;
    }

    /** Revokes every refresh token of a user (the next refresh gets 400, so the app logs out). */
    public synchronized int revokeRefreshTokensOf(String userId) {
        int n = 0;
        for (Token t : refreshTokens.values()) if (t.userId.equals(userId) && !t.revoked) {
            t.revoked = true;
            n++;
        }
        return n;
    }

    public synchronized void revokeAllTokens() {
        for (Token t : accessTokens.values()) t.revoked = true;
        for (Token t : refreshTokens.values()) t.revoked = true;
    }

    /** Issues a token pair for a driver without the OTP step (returns the TokenModel JSON). */
    public synchronized JsonObject issueTokensFor(String userId) {
        if (!users.containsKey(userId)) throw new IllegalArgumentException("unknown user " + userId);
        return issueTokens(userId, "");
    }

    public synchronized void setEnforceClientCredentials(boolean enforce) {
        this.enforceClientCredentials = enforce;
    }

    /** Replaces the clock (token expiry, OTP expiry, timestamps, "today"). */
    public synchronized void setClock(Clock clock) {
        this.clock = clock;
    }

    public synchronized void setSmsAppHash(String hash) {
        this.smsAppHash = hash == null ? "" : hash;
    }

    /** Receives "number: text" for every text sent (main() prints them). */
    public synchronized void setSmsLog(Consumer<String> log) {
        this.smsLog = log;
    }

    synchronized void logRequest(String method, String path, String query, int status, String userId) {
        JsonObject r = new JsonObject();
        r.addProperty("method", method);
        r.addProperty("path", path);
        r.addProperty("query", query == null ? "" : query);
        r.addProperty("status", status);
        if (userId != null) r.addProperty("user_id", userId);
        r.addProperty("at", now());
        requestLog.add(r);
    }

    // ------------------------------------------------------------------ helpers

    private JsonObject renderJob(Job job) {
        JsonObject out = job.data.deepCopy();
        JsonArray details = new JsonArray();
        for (Map.Entry<String, Pickup> e : job.pickups.entrySet()) details.add(renderPickup(str(job.data, "id"), e.getKey(), e.getValue()));
        out.add("pickup_details", details);
        return out;
    }

    private JsonObject renderPickup(String jobId, String eventType, Pickup pickup) {
        JsonObject d = new JsonObject();
        d.addProperty("appointment_id", jobId);
        d.addProperty("event_type", eventType);
        JsonArray pics = new JsonArray();
        if (pickup != null) {
            if (pickup.notes != null) d.addProperty("notes", pickup.notes);
            if (pickup.signature != null) {
                d.addProperty("signature_url", str(pickup.signature, "url"));
                d.add("signature", pickup.signature.deepCopy());
            }
            for (JsonObject p : pickup.pictures.values()) pics.add(p.deepCopy());
        }
        d.add("pictures", pics);
        return d;
    }

    private Result jobPage(List<Job> list, Map<String, String> query) {
        int perPage = perPage(query);
        int page = page(query);
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(list.size(), page * perPage); i++) items.add(renderJob(list.get(i)));
        JsonObject r = new JsonObject();
        r.add("jobs", items);
        r.add("meta", wrap("pagination", pagination(page, perPage, list.size())));
        return ok(r);
    }

    private static JsonObject pagination(int page, int perPage, int total) {
        int pages = Math.max(1, (total + perPage - 1) / perPage);
        JsonObject p = new JsonObject();
        p.addProperty("current_page", page);
        p.addProperty("per_page", perPage);
        p.addProperty("total_pages", pages);
        p.addProperty("total_count", total);
        if (page < pages) p.addProperty("next_page", page + 1);
        if (page > 1) p.addProperty("prev_page", page - 1);
        return p;
    }

    private static int perPage(Map<String, String> query) {
        try {
            int n = Integer.parseInt(query.getOrDefault("per_page", "20"));
            return n < 1 ? 20 : Math.min(n, 100);
        } catch (NumberFormatException e) {
            return 20;
        }
    }

    private static int page(Map<String, String> query) {
        try {
            return Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private Result checkDriverParam(String uid, String driverId) {
        if (driverId != null && !driverId.isEmpty() && !driverId.equals(uid)) return error(403, "driver_id does not match the signed-in driver");
        return null;
    }

    private static boolean offeredTo(JsonObject request, String uid) {
        if (!request.has("driver_ids")) return true;
        for (JsonElement e : request.getAsJsonArray("driver_ids")) if (e.getAsString().equals(uid)) return true;
        return false;
    }

    private static boolean rejectedBy(JsonObject request, String uid) {
        for (JsonElement e : request.getAsJsonArray("rejected_by")) if (e.getAsString().equals(uid)) return true;
        return false;
    }

    private void push(String driverId, String title, String body, String objectId, String type, String scheduledDate) {
        JsonObject data = new JsonObject();
        data.addProperty("title", title);
        data.addProperty("body", body);
        data.addProperty("object_id", objectId);
        data.addProperty("notification_type", type);
        data.addProperty("scheduled_date", scheduledDate == null || scheduledDate.isEmpty() ? now() : scheduledDate);
        JsonObject p = new JsonObject();
        p.addProperty("to_driver", driverId);
        JsonObject user = users.get(driverId);
        if (user != null && !str(user, "push_notification_identity").isEmpty()) p.addProperty("push_notification_identity", str(user, "push_notification_identity"));
        p.add("data", data);
        p.addProperty("queued_at", now());
        pushes.add(p);
        JsonObject n = new JsonObject();
        n.addProperty("driver_id", driverId);
        n.addProperty("title", title);
        n.addProperty("message", body);
        n.addProperty("notification_type", type);
        n.addProperty("scheduled_date", str(data, "scheduled_date"));
        n.addProperty("object_id", objectId);
        addNotification(n);
    }

    private void sendSms(String digits, String text) {
        smsOutbox.computeIfAbsent(digits, k -> new ArrayList<>()).add(text);
        if (smsLog != null) smsLog.accept(digits + ": " + text);
    }

    private String storeFile(String dir, String name, byte[] data, String contentType) {
        String path = "/uploads/" + dir + "/" + name;
        files.put(path, data.clone());
        String lower = name.toLowerCase(Locale.ROOT);
        String type = lower.endsWith(".png") ? "image/png" : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : contentType != null && contentType.startsWith("image/") ? contentType : "application/octet-stream";
        fileTypes.put(path, type);
        return path;
    }

    private static String safeName(String name) {
        String n = name == null || name.isEmpty() ? "file" : name;
        n = n.replaceAll("[^A-Za-z0-9._-]", "_");
        return n.startsWith(".") ? "_" + n : n;
    }

    private List<JsonObject> describe(Map<String, Token> tokens) {
        List<JsonObject> list = new ArrayList<>();
        for (Token t : tokens.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("token", t.value);
            o.addProperty("user_id", t.userId);
            o.addProperty("client_id", t.clientId);
            o.addProperty("created_at", ISO.format(t.createdAt));
            o.addProperty("expires_at", t.expiresAt.equals(Instant.MAX) ? "never" : ISO.format(t.expiresAt));
            o.addProperty("revoked", t.revoked);
            o.addProperty("valid", !t.revoked && clock.instant().isBefore(t.expiresAt));
            list.add(o);
        }
        return list;
    }

    private static List<JsonObject> copies(List<JsonObject> source) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : source) list.add(o.deepCopy());
        return list;
    }

    private LocalDate localDate(String iso) {
        try {
            return iso.isEmpty() ? null : Instant.parse(iso).atZone(zone).toLocalDate();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static boolean validCoordinate(String value, double limit) {
        try {
            double d = Double.parseDouble(value);
            return !Double.isNaN(d) && Math.abs(d) <= limit;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private String randomToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return sb.toString();
    }

    private String nextId() {
        return String.valueOf(++idCounter);
    }

    private String now() {
        return ISO.format(clock.instant());
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    static String str(JsonObject o, String key) {
        if (o == null) return "";
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String firstOf(JsonObject o, String... keys) {
        for (String k : keys) {
            String v = str(o, k).trim();
            if (!v.isEmpty()) return v;
        }
        return "";
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    static Result ok(JsonElement body) {
        return new Result(200, body);
    }

    /** Error body the app's showApiError reads: {"errors":["..."]}. */
    static Result error(int status, String text) {
        JsonArray errors = new JsonArray();
        errors.add(text);
        return new Result(status, wrap("errors", errors));
    }

    static Result message(int status, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return new Result(status, o);
    }

    private static Result oauthError(int status, String code, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        o.addProperty("error_description", description);
        Result r = new Result(status, o);
        if (status == 401) r.header("WWW-Authenticate", "Bearer error=\"" + code + "\"");
        return r;
    }

    String toJson(JsonElement e) {
        return gson.toJson(e);
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}

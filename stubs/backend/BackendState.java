/*
 * Stand-in for the driver app's backend (not the real one): the in-memory state and business rules
 * (OTP login, OAuth tokens, drivers, jobs and their event sequences, tracks, proof uploads,
 * notifications, job requests, error reports), seeded from a JSON file.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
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
 * The signed-in driver (the access token's) is taken as the one the request is about: the app
 * only ever names its own driver id and its own jobs.
 */
public final class BackendState {

    /** The timestamp format the app parses: yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC. */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final String IN_PROGRESS = "InProgress";
    private static final String COMPLETED = "Completed";
    private static final String PENDING = "Pending";

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern MILEAGE = Pattern.compile("^\\d+(\\.\\d+)?$");
    private static final String[] VEHICLE_KEYS = {"vehicle_make", "vehicle_model", "vehicle_year", "vehicle_color",
            "vehicle_oil_type", "vehicle_mileage", "vehicle_registration_number", "driver_notes"};
    private static final int MAX_OTP_ATTEMPTS = 5;

    /** HTTP status and JSON body of one answer. */
    public static final class Result {
        final int status;
        final JsonElement body;

        Result(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final class Token {
        final String value;
        final String userId;
        final String clientId;
        Instant expiresAt;
        boolean revoked;

        Token(String value, String userId, String clientId, Instant expiresAt) {
            this.value = value;
            this.userId = userId;
            this.clientId = clientId;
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
        JsonObject signature;                                   // {file_name, url}
        final Map<String, JsonObject> pictures = new LinkedHashMap<>(); // guid -> {guid, picture_url}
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

    private final SecureRandom random = new SecureRandom();
    private final ZoneId zone;
    private final String organizationName;
    private final boolean enforceClientCredentials;
    private final long tokenLifetimeSeconds;
    private final long otpLifetimeSeconds;
    private final String smsAppHash;
    private Consumer<String> smsLog;
    private long idCounter = 100000;

    private final List<JsonObject> clients = new ArrayList<>();
    private final JsonObject eventProperties;
    private final Map<String, JsonObject> eventsByCode = new HashMap<>();
    private final Map<String, List<String>> sequences = new HashMap<>();

    /**
     * Drivers, jobs, tokens, notifications and uploads live only in these in-memory maps and
     * lists, so nothing outlives the process, and each BackendServer.start rebuilds everything
     * from the seed file.
     */
    private final Map<String, JsonObject> users = new LinkedHashMap<>();          // id -> User JSON
    private final Map<String, String> userIdByPhone = new HashMap<>();             // digits -> id
    private final Map<String, Otp> otps = new HashMap<>();                         // digits -> code
    private final Map<String, String> lastTexts = new HashMap<>();                 // digits -> last text sent
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    private final Map<String, JsonObject> jobRequests = new HashMap<>();
    private final List<JsonObject> notifications = new ArrayList<>();
    private final List<JsonObject> errorReports = new ArrayList<>();
    private final List<JsonObject> proximityAlerts = new ArrayList<>();
    private final Map<String, JsonArray> latestLocations = new HashMap<>();       // driver id -> [lng, lat]
    private final Map<String, byte[]> files = new HashMap<>();                     // /uploads/... -> bytes
    private final Map<String, String> fileTypes = new HashMap<>();
    private final List<JsonObject> requestLog = new ArrayList<>();

    // ------------------------------------------------------------------ seeding

    /** Builds the state from the seed document (layout: see seed.json). */
    BackendState(JsonObject seed) {
        organizationName = seed.get("organization_name").getAsString();
        enforceClientCredentials = seed.get("enforce_client_credentials").getAsBoolean();
        tokenLifetimeSeconds = seed.get("token_lifetime_seconds").getAsLong();
        otpLifetimeSeconds = seed.get("otp_lifetime_seconds").getAsLong();
        smsAppHash = seed.get("sms_app_hash").getAsString();
        zone = ZoneId.of(seed.get("time_zone").getAsString());
        for (JsonElement c : seed.getAsJsonArray("clients")) clients.add(c.getAsJsonObject());

        eventProperties = seed.getAsJsonObject("event_properties");
        for (JsonElement e : eventProperties.getAsJsonArray("job_events")) {
            JsonObject ev = e.getAsJsonObject();
            eventsByCode.put(str(ev, "event_code"), ev);
        }
        for (JsonElement t : eventProperties.getAsJsonArray("job_types")) {
            JsonObject type = t.getAsJsonObject();
            List<String> seq = new ArrayList<>();
            for (JsonElement code : type.getAsJsonArray("sequence_of_events")) seq.add(code.getAsString());
            sequences.put(str(type, "job_type"), seq);
        }

        for (Map.Entry<String, JsonElement> d : seed.getAsJsonObject("drivers").entrySet()) {
            JsonObject user = d.getValue().getAsJsonObject();
            user.addProperty("mobile_number", d.getKey());
            users.put(str(user, "id"), user);
            userIdByPhone.put(digits(d.getKey()), str(user, "id"));
        }
        for (JsonElement j : seed.getAsJsonArray("jobs")) addJob(j.getAsJsonObject());
        for (JsonElement r : seed.getAsJsonArray("job_requests")) {
            JsonObject request = r.getAsJsonObject();
            request.add("rejected_by", new JsonArray());
            jobRequests.put(str(request, "id"), request);
        }
        for (JsonElement n : seed.getAsJsonArray("notifications")) notifications.add(n.getAsJsonObject());
    }

    /** Adds (or replaces) a job, given as the API renders it (pickup_details included). */
    public synchronized void addJob(JsonObject jobJson) {
        JsonObject data = jobJson.deepCopy();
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
                pickup.pictures.put(str(picture, "guid"), picture);
            }
            job.pickups.put(str(pd, "event_type"), pickup);
        }
        data.remove("pickup_details");
        jobs.put(str(data, "id"), job);
    }

    // ------------------------------------------------------------------ authentication

    /** Returns the user id of a valid access token taken from an Authorization header ("Bearer x" or "x"), else null. */
    public synchronized String authenticate(String authorization) {
        if (authorization == null) return null;
        Token token = accessTokens.get(tokenValue(authorization));
        if (token == null || !Instant.now().isBefore(token.expiresAt)) return null;
        return token.userId;
    }

    /** POST api/authentication/send_verification_code: texts a fresh 6-digit code to a registered driver. */
    public synchronized Result sendVerificationCode(JsonObject body) {
        String phone = str(body, "mobile_number").trim();
        if (phone.isEmpty()) return error(422, "mobile_number is required");
        String digits = digits(phone);
        if (!userIdByPhone.containsKey(digits)) return error(404, "No driver is registered with this mobile number");
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        otps.put(digits, new Otp(code, Instant.now()));
        String text = "<#> " + code + " is your verification code. It expires in " + (otpLifetimeSeconds / 60) + " minutes."
                + (smsAppHash.isEmpty() ? "" : " " + smsAppHash);
        sendSms(digits, text);
        return message(200, "Verification code sent");
    }

    /** POST api/authentication/verify_otp: accepts only the last code texted to the number; issues tokens. */
    public synchronized Result verifyOtp(JsonObject body) {
        String phone = str(body, "mobile_number").trim();
        String otp = str(body, "otp");
        if (phone.isEmpty() || otp.isEmpty()) return error(422, "mobile_number and otp are required");
        String clientId = str(body, "client_id");
        if (enforceClientCredentials && !clientMatches(clientId, str(body, "client_secret"))) {
            return oauthError(401, "invalid_client", "Unknown client or wrong client secret");
        }
        String digits = digits(phone);
        String userId = userIdByPhone.get(digits);
        if (userId == null) return error(404, "No driver is registered with this mobile number");
        Otp sent = otps.get(digits);
        if (sent == null) return error(422, "No verification code was requested for this number");
        if (Instant.now().isAfter(sent.issuedAt.plusSeconds(otpLifetimeSeconds))) {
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
        JsonObject entry = new JsonObject();
        entry.addProperty("id", nextId());
        entry.addProperty("organization_name", organizationName);
        entry.add("user", user.deepCopy());
        entry.add("token", issueTokens(userId, clientId));
        JsonArray list = new JsonArray();
        list.add(entry);
        return ok(wrap("auth_tokens", list));
    }

    /** POST oauth/token (grant_type=refresh_token, query parameters): rotates the token pair. */
    public synchronized Result refreshToken(Map<String, String> query) {
        String clientId = query.getOrDefault("client_id", "");
        if (enforceClientCredentials && !clientMatches(clientId, query.getOrDefault("client_secret", ""))) {
            return oauthError(401, "invalid_client", "Unknown client or wrong client secret");
        }
        Token old = refreshTokens.get(query.getOrDefault("refresh_token", ""));
        if (old == null || old.revoked) {
            return oauthError(400, "invalid_grant", "The refresh token is invalid, expired or revoked");
        }
        if (enforceClientCredentials && !old.clientId.isEmpty() && !old.clientId.equals(clientId)) {
            return oauthError(400, "invalid_grant", "The refresh token was issued to another client");
        }
        old.revoked = true;
        return ok(issueTokens(old.userId, clientId.isEmpty() ? old.clientId : clientId));
    }

    private JsonObject issueTokens(String userId, String clientId) {
        Instant now = Instant.now();
        Token access = new Token(randomToken(), userId, clientId, now.plusSeconds(tokenLifetimeSeconds));
        Token refresh = new Token(randomToken(), userId, clientId, Instant.MAX);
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
    public synchronized Result updateUser(String uid, JsonObject body) {
        if (body.has("first_name") && str(body, "first_name").trim().isEmpty()) return error(422, "First name can't be blank");
        String email = str(body, "email");
        if (!email.isEmpty() && !EMAIL.matcher(email).matches()) return error(422, "Email is invalid");
        JsonObject user = users.get(uid);
        for (String key : new String[]{"first_name", "middle_name", "last_name", "email"}) {
            if (body.has(key)) user.addProperty(key, str(body, key).trim());
        }
        return ok(user.deepCopy());
    }

    /** PATCH api/v1/users/{id} as multipart with the file part "image": stores the photo and serves it under /uploads. */
    public synchronized Result updateUserPhoto(String uid, List<Multipart.Part> parts) {
        Multipart.Part image = null;
        for (Multipart.Part p : parts) if (p.name.equals("image")) image = p;
        JsonObject img = new JsonObject();
        img.addProperty("url", storeFile("users/" + uid, nextId() + "-" + safeName(image.filename), image.data, image.contentType));
        JsonObject user = users.get(uid);
        user.add("image", img);
        return ok(user.deepCopy());
    }

    /** PATCH /api/v1/users/sign_in_off?sign_in=true|false: the driver's duty flag. */
    public synchronized Result signInOff(String uid, Map<String, String> query) {
        JsonObject user = users.get(uid);
        user.addProperty("sign_in", Boolean.parseBoolean(query.get("sign_in")));
        return ok(wrap("user", user.deepCopy()));
    }

    /** PATCH api/v1/users/add_push_notification_identity?user_id&push_notification_identity&os_type */
    public synchronized Result addPushIdentity(String uid, Map<String, String> query) {
        String identity = query.getOrDefault("push_notification_identity", "");
        if (identity.isEmpty()) return error(422, "push_notification_identity is required");
        JsonObject user = users.get(uid);
        user.addProperty("push_notification_identity", identity);
        return ok(wrap("user", user.deepCopy()));
    }

    /** POST /api/v1/users/error_report_data {"error_report_data":[...]} */
    public synchronized Result errorReport(JsonObject body) {
        for (JsonElement e : body.getAsJsonArray("error_report_data")) errorReports.add(e.getAsJsonObject().deepCopy());
        return message(200, "Reported successfully.");
    }

    // ------------------------------------------------------------------ jobs

    /** GET api/v1/jobs?driver_id&per_page: the driver's jobs not yet completed; 404 {"message"} when there are none. */
    public synchronized Result pendingJobs(String uid, Map<String, String> query) {
        List<Job> list = new ArrayList<>();
        for (Job job : jobs.values()) {
            if (uid.equals(str(job.data, "driver_id")) && !COMPLETED.equals(str(job.data, "status"))) list.add(job);
        }
        if (list.isEmpty()) return message(404, "No pending jobs found");
        list.sort(Comparator.comparing((Job j) -> IN_PROGRESS.equals(str(j.data, "status")) ? 0 : 1)
                .thenComparing(j -> str(j.data, "schedule_time")));
        return ok(firstPage("jobs", render(list), query));
    }

    /** GET api/v1/jobs/completed_jobs?driver_id&date=yyyy-MM-dd&per_page: jobs completed on that day (server time zone), no job list when there are none. */
    public synchronized Result completedJobs(String uid, Map<String, String> query) {
        String date = query.getOrDefault("date", "");
        LocalDate day = date.isEmpty() ? LocalDate.now(zone) : LocalDate.parse(date);
        List<Job> list = new ArrayList<>();
        for (Job job : jobs.values()) {
            if (uid.equals(str(job.data, "driver_id")) && COMPLETED.equals(str(job.data, "status"))
                    && day.equals(localDate(str(job.data, "completed_at")))) list.add(job);
        }
        if (list.isEmpty()) return ok(new JsonObject());
        list.sort(Comparator.comparing((Job j) -> str(j.data, "completed_at")).reversed());
        return ok(firstPage("jobs", render(list), query));
    }

    /**
     * PATCH api/v1/jobs/{id}/change_job_event: records the next event of the job type's sequence.
     * The first event starts the job (InProgress), the last one completes it; anything else out of
     * order is refused with 422. Re-sending the latest recorded event is answered with the job unchanged.
     */
    public synchronized Result changeJobEvent(String uid, String jobId, JsonObject body) {
        Job job = jobs.get(jobId);
        if (job == null) return error(404, "Job not found");
        String code = str(body, "event_status");
        List<String> seq = sequences.get(str(job.data, "job_type"));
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
        job.eventLog.add(body.deepCopy());
        if (index == seq.size() - 1) {
            job.data.addProperty("status", COMPLETED);
            job.data.addProperty("completed_at", at);
        } else {
            job.data.addProperty("status", IN_PROGRESS);
        }
        return ok(wrap("job", renderJob(job)));
    }

    /** PATCH /api/v1/appointments/update_vehicle_details {job_id, vehicle_mileage, vehicle_color, vehicle_year, ...}. */
    public synchronized Result updateVehicleDetails(JsonObject body) {
        Job job = jobs.get(str(body, "job_id"));
        if (job == null) return error(404, "Job not found");
        if (COMPLETED.equals(str(job.data, "status"))) return error(422, "The job is already completed");
        String year = str(body, "vehicle_year").trim();
        if (!year.isEmpty()) {
            int max = LocalDate.now(zone).getYear() + 1;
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
    public synchronized Result locationTracking(String jobId, JsonObject body) {
        Job job = jobs.get(jobId);
        if (job == null) return error(404, "Job not found");
        if (job.data.getAsJsonArray("job_events").size() == 0) return error(422, "The job has not been started");
        for (JsonElement e : body.getAsJsonArray("data")) job.tracks.add(e.deepCopy());
        return message(200, "Location tracks saved");
    }

    /** POST /api/v1/driver_latest_locations {location:[lng, lat], driver_id}. */
    public synchronized Result driverLatestLocation(String uid, JsonObject body) {
        latestLocations.put(uid, body.getAsJsonArray("location").deepCopy());
        return message(200, "Location saved");
    }

    // ------------------------------------------------------------------ proof of delivery

    /** POST /api/v1/appointments/pickup_details?job_id&event_type&notes, multipart: "signature" or "pictures[][picture]" + "pictures[][guid]". */
    public synchronized Result pickupUpload(Map<String, String> query, List<Multipart.Part> parts) {
        String jobId = query.get("job_id");
        String eventType = query.get("event_type");
        Job job = jobs.get(jobId);
        if (job == null) return error(404, "Job not found");
        if (job.data.getAsJsonArray("job_events").size() == 0) return error(422, "The job has not been started");
        Multipart.Part signature = null;
        List<Multipart.Part> pictures = new ArrayList<>();
        List<String> guids = new ArrayList<>();
        for (Multipart.Part p : parts) {
            if (p.name.equals("signature") && p.isFile()) signature = p;
            else if (p.name.equals("pictures[][picture]") && p.isFile()) pictures.add(p);
            else if (p.name.equals("pictures[][guid]")) guids.add(p.text().trim());
        }
        Pickup pickup = job.pickups.computeIfAbsent(eventType, k -> new Pickup());
        String notes = query.getOrDefault("notes", "");
        if (!notes.isEmpty()) pickup.notes = notes;
        String dir = "jobs/" + jobId + "/" + eventType;
        if (signature != null) {
            JsonObject sig = new JsonObject();
            sig.addProperty("file_name", signature.filename);
            sig.addProperty("url", storeFile(dir, "signature-" + safeName(signature.filename), signature.data, signature.contentType));
            pickup.signature = sig;
        }
        for (int i = 0; i < pictures.size(); i++) {
            Multipart.Part p = pictures.get(i);
            JsonObject pic = new JsonObject();
            pic.addProperty("guid", guids.get(i));
            pic.addProperty("picture_url", storeFile(dir, safeName(guids.get(i)) + "-" + safeName(p.filename), p.data, p.contentType));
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
    public synchronized Result pickupData(Map<String, String> query) {
        String jobId = query.get("job_id");
        Job job = jobs.get(jobId);
        if (job == null) return error(404, "Job not found");
        String eventType = query.get("event_type");
        return ok(wrap("pickup_detail", renderPickup(jobId, eventType, job.pickups.get(eventType))));
    }

    // ------------------------------------------------------------------ notifications

    /** GET /api/v1/notifications?driver_id&per_page&filtered_date: newest first, filtered by created_at day. */
    public synchronized Result notificationList(String uid, Map<String, String> query) {
        String filter = query.getOrDefault("filtered_date", "");
        LocalDate day = filter.isEmpty() ? null : LocalDate.parse(filter);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject n : notifications) {
            if (uid.equals(str(n, "driver_id")) && (day == null || day.equals(localDate(str(n, "created_at"))))) list.add(n.deepCopy());
        }
        list.sort(Comparator.comparing((JsonObject n) -> str(n, "created_at")).reversed());
        JsonObject r = firstPage("notifications", list, query);
        if (list.isEmpty()) r.addProperty("message", day == null ? "No notifications found" : "No notifications found for " + filter);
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
        String jobId = query.get("job_id");
        Job job = jobs.get(jobId);
        if (job == null) return error(404, "Job not found");
        int distance = Integer.parseInt(query.get("distance"));
        JsonObject alert = new JsonObject();
        alert.addProperty("job_id", jobId);
        alert.addProperty("distance", distance);
        alert.addProperty("event_status", query.get("event_status"));
        proximityAlerts.add(alert);
        // The customer's text goes through sendSms, so it is only recorded under the customer's
        // digits and never delivered.
        sendSms(digits(str(job.data, "customer_phone_number")), "Your driver " + str(users.get(uid), "first_name") + " is "
                + (distance > 0 ? "about " + distance + " m away" : "nearby") + ".");
        return message(200, "Customer notified");
    }

    // ------------------------------------------------------------------ job requests (auto-match)

    private static final String[] JOB_REQUEST_KEYS = {"customer_name", "contact_number", "pickup_address", "drop_address",
            "vehicle_make", "vehicle_model"};

    /** GET /api/v1/auto_match/job_request_details?job_request_id */
    public synchronized Result jobRequestDetails(String uid, Map<String, String> query) {
        JsonObject r = jobRequests.get(query.get("job_request_id"));
        if (r == null) return error(404, "Job request not found");
        boolean mine = "accepted".equals(str(r, "status")) && uid.equals(str(r, "accepted_by"));
        if (!mine && (!"pending".equals(str(r, "status")) || rejectedBy(r, uid))) return error(422, "This job request is no longer available");
        JsonObject result = new JsonObject();
        for (String key : JOB_REQUEST_KEYS) result.add(key, r.get(key).deepCopy());
        return ok(wrap("result", result));
    }

    /** PATCH /api/v1/auto_match/accept_reject_job_request {job_request_id, job_request_status: accepted|rejected, latitude, longitude, ...}. */
    public synchronized Result acceptRejectJobRequest(String uid, JsonObject body) {
        JsonObject r = jobRequests.get(str(body, "job_request_id"));
        if (r == null) return error(404, "Job request not found");
        if (rejectedBy(r, uid)) return error(422, "You already rejected this job request");
        if (!"pending".equals(str(r, "status"))) return error(422, "This job request is already " + str(r, "status"));
        JsonObject response = new JsonObject();
        if (str(body, "job_request_status").equals("accepted")) {
            if (!validCoordinate(str(body, "latitude"), 90) || !validCoordinate(str(body, "longitude"), 180)) {
                return error(422, "latitude and longitude are required to accept");
            }
            // The job: the request's template plus the customer, address and vehicle fields of the request.
            JsonObject jobJson = r.getAsJsonObject("job").deepCopy();
            for (String key : JOB_REQUEST_KEYS) {
                jobJson.add(key.equals("contact_number") ? "customer_phone_number" : key, r.get(key).deepCopy());
            }
            String jobId = nextId();
            jobJson.addProperty("id", jobId);
            jobJson.addProperty("driver_id", uid);
            jobJson.addProperty("status", PENDING);
            jobJson.add("job_events", new JsonArray());
            addJob(jobJson);
            r.addProperty("status", "accepted");
            r.addProperty("accepted_by", uid);
            r.addProperty("job_id", jobId);
            r.add("acceptance", body.deepCopy());
            notifyDriver(uid, "New job", "Job " + jobId + " is assigned to you", jobId, "NEWALLOC", str(jobJson, "schedule_time"));
            response.addProperty("message", "Job request accepted");
            response.addProperty("job_id", jobId);
        } else {
            r.getAsJsonArray("rejected_by").add(uid);
            if (r.getAsJsonArray("rejected_by").size() >= r.getAsJsonArray("driver_ids").size()) r.addProperty("status", "rejected");
            response.addProperty("message", "Job request rejected");
        }
        return ok(response);
    }

    // ------------------------------------------------------------------ unauthenticated documents

    /** The job event properties document (GET .../job_event_properties_prod.json). */
    public synchronized JsonObject eventProperties() {
        return eventProperties.deepCopy();
    }

    /** POST services/{a}/{b}/{c}: a Slack-webhook-like sink (the app's error reports); needs "blocks". */
    static Result slackMessage(JsonObject body) {
        // Slack's incoming webhooks also accept a payload that has only "text" and answer with a
        // plain-text ok. Here a body without "blocks" gets 400, the reply is the JSON string "ok"
        // with its quotes, because BackendServer serializes every body with Gson, and the message
        // itself is dropped.
        return body.has("blocks") ? new Result(200, new JsonPrimitive("ok")) : new Result(400, new JsonPrimitive("invalid_payload"));
    }

    /** Bytes of a stored upload by its /uploads/... path, or null. */
    synchronized byte[] file(String path) {
        return files.get(path);
    }

    synchronized String fileType(String path) {
        return fileTypes.get(path);
    }

    // ------------------------------------------------------------------ read access for tests

    /** The last text "sent" to a number (any formatting; compared by digits), or null. */
    synchronized String lastTextTo(String phone) {
        return lastTexts.get(digits(phone));
    }

    public synchronized JsonObject user(String id) {
        return users.get(id).deepCopy();
    }

    /** The job as the API renders it (with pickup_details). */
    public synchronized JsonObject job(String id) {
        return renderJob(jobs.get(id));
    }

    public synchronized String jobStatus(String id) {
        return str(jobs.get(id).data, "status");
    }

    /** Event codes recorded on a job, in order. */
    public synchronized List<String> jobEventCodes(String id) {
        List<String> codes = new ArrayList<>();
        for (JsonElement e : jobs.get(id).data.getAsJsonArray("job_events")) codes.add(str(e.getAsJsonObject(), "event_status"));
        return codes;
    }

    /** The change_job_event bodies accepted for a job, as received (device status fields included). */
    public synchronized List<JsonObject> jobEventLog(String id) {
        return copies(jobs.get(id).eventLog);
    }

    /** Track points received for a job. */
    public synchronized JsonArray tracks(String jobId) {
        return jobs.get(jobId).tracks.deepCopy();
    }

    /** The latest [lng, lat] a driver reported, or null. */
    public synchronized JsonArray latestLocation(String driverId) {
        JsonArray a = latestLocations.get(driverId);
        return a == null ? null : a.deepCopy();
    }

    /** The stored proof for a job event (same shape as pickup_data's pickup_detail, plus notes). */
    public synchronized JsonObject uploads(String jobId, String eventType) {
        return renderPickup(jobId, eventType, jobs.get(jobId).pickups.get(eventType));
    }

    public synchronized List<JsonObject> notifications(String driverId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject n : notifications) if (driverId.equals(str(n, "driver_id"))) list.add(n.deepCopy());
        return list;
    }

    public synchronized JsonObject jobRequest(String id) {
        return jobRequests.get(id).deepCopy();
    }

    public synchronized List<JsonObject> errorReports() {
        return copies(errorReports);
    }

    public synchronized List<JsonObject> proximityAlerts() {
        return copies(proximityAlerts);
    }

    /** Every request served ({method, path, status}). */
    public synchronized List<JsonObject> requestLog() {
        return copies(requestLog);
    }

    // ------------------------------------------------------------------ control for tests

    /** Makes an access token ("Bearer x" or "x") expire now (the next call with it gets 401). */
    public synchronized void expireAccessToken(String token) {
        accessTokens.get(tokenValue(token)).expiresAt = Instant.now();
    }

    /** Expires every access token of a user. */
    public synchronized void expireAccessTokensOf(String userId) {
        for (Token t : accessTokens.values()) if (t.userId.equals(userId)) t.expiresAt = Instant.now();
    }

    /** Revokes every refresh token of a user (the next refresh gets 400, so the app logs out). */
    public synchronized void revokeRefreshTokensOf(String userId) {
        for (Token t : refreshTokens.values()) if (t.userId.equals(userId)) t.revoked = true;
    }

    /** Issues a token pair for a driver without the OTP step (returns the TokenModel JSON). */
    public synchronized JsonObject issueTokensFor(String userId) {
        return issueTokens(userId, "");
    }

    /** Receives "number: text" for every text sent (main() prints them). */
    synchronized void setSmsLog(Consumer<String> log) {
        this.smsLog = log;
    }

    synchronized void logRequest(String method, String path, int status) {
        JsonObject r = new JsonObject();
        r.addProperty("method", method);
        r.addProperty("path", path);
        r.addProperty("status", status);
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

    private List<JsonObject> render(List<Job> list) {
        List<JsonObject> rendered = new ArrayList<>();
        for (Job job : list) rendered.add(renderJob(job));
        return rendered;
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

    /** The first per_page items under the key (the app asks for the first page only). */
    private static JsonObject firstPage(String key, List<JsonObject> items, Map<String, String> query) {
        // Only the first page exists here: any page parameter is ignored, and the list is simply
        // cut to per_page items.
        int perPage = Integer.parseInt(query.get("per_page"));
        JsonArray page = new JsonArray();
        for (JsonObject item : items.subList(0, Math.min(items.size(), perPage))) page.add(item);
        JsonObject r = new JsonObject();
        r.add(key, page);
        return r;
    }

    private static boolean rejectedBy(JsonObject request, String uid) {
        for (JsonElement e : request.getAsJsonArray("rejected_by")) if (e.getAsString().equals(uid)) return true;
        return false;
    }

    /** Puts a notification in the driver's inbox (the push itself goes nowhere). */
    private void notifyDriver(String driverId, String title, String body, String objectId, String type, String scheduledDate) {
        JsonObject n = new JsonObject();
        n.addProperty("id", nextId());
        n.addProperty("driver_id", driverId);
        n.addProperty("title", title);
        n.addProperty("message", body);
        n.addProperty("notification_type", type);
        n.addProperty("scheduled_date", scheduledDate);
        n.addProperty("object_id", objectId);
        n.addProperty("created_at", now());
        notifications.add(n);
    }

    /**
     * No text leaves the process: the message only replaces the number's entry in lastTexts and is
     * passed to smsLog when one is set, so tests read the code back with lastTextTo.
     */
    private void sendSms(String digits, String text) {
        lastTexts.put(digits, text);
        if (smsLog != null) smsLog.accept(digits + ": " + text);
    }

    /**
     * Files are held only in these two maps, keyed by the /uploads/ path. A repeat upload to the
     * same path overwrites the earlier bytes, and a .png, .jpg or .jpeg name decides the content
     * type before the part's own image type is used.
     */
    private String storeFile(String dir, String name, byte[] data, String contentType) {
        String path = "/uploads/" + dir + "/" + name;
        files.put(path, data);
        String lower = name.toLowerCase(Locale.ROOT);
        String type = lower.endsWith(".png") ? "image/png" : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : contentType != null && contentType.startsWith("image/") ? contentType : "application/octet-stream";
        fileTypes.put(path, type);
        return path;
    }

    private static String safeName(String name) {
        String n = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return n.startsWith(".") ? "_" + n : n;
    }

    private static List<JsonObject> copies(List<JsonObject> source) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : source) list.add(o.deepCopy());
        return list;
    }

    private LocalDate localDate(String iso) {
        return Instant.parse(iso).atZone(zone).toLocalDate();
    }

    private static boolean validCoordinate(String value, double limit) {
        try {
            double d = Double.parseDouble(value);
            return !Double.isNaN(d) && Math.abs(d) <= limit;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The token of an Authorization value: "Bearer x" or "x". */
    private static String tokenValue(String authorization) {
        String value = authorization.trim();
        return value.regionMatches(true, 0, "Bearer ", 0, 7) ? value.substring(7).trim() : value;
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

    private static String now() {
        return ISO.format(Instant.now());
    }

    private static String digits(String phone) {
        return phone.replaceAll("[^0-9]", "");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null ? e.getAsJsonArray() : new JsonArray();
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

    private static Result message(int status, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return new Result(status, o);
    }

    private static Result oauthError(int status, String code, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        o.addProperty("error_description", description);
        return new Result(status, o);
    }
}

package stubs.hub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.UnaryOperator;

/**
 * Stand-in for the app's REST servers, which cannot be reached here: the hub (hubBaseUrl/baseUrl)
 * and its sister servers (authUrl, authUrlAlt, the advertisement URLs authV3Url/adUrl, otaUrl,
 * logUrl, the legacy migration host and the feedback endpoint). It is a plain in-memory server
 * written from the app's own requests (DocumentHelper*, VolleyRequestHelper, ImageUploadHelper,
 * MigrationHelper, CrashLogReporter, NotificationHelper and the login/register screens) and
 * serves them all from one loopback address, http://127.0.0.1:8080 by default. Tests and the
 * start run one instance in-process, seed it through the methods below and stop it afterwards.
 * Every reply is a JSON object with "success" and "message"; refusals use the status codes the
 * app tells apart (403 = session over, other 4xx = show the message).
 */
public class HubStandIn {

    /** The phrase the login screen looks for to send the user to code entry. */
    public static final String TWO_FACTOR_MESSAGE = "Two factor authentication required, a code was sent to your email";

    /** Path of the advertisement fetched at start (authV3Url is the base plus this). */
    public static final String AD_PATH = "/v3/advertisement";

    /** Path the advertisement answer is posted to (adUrl is the base plus this). */
    public static final String AD_RESPONSE_PATH = "/v3/advertisement-response";

    /** Path of the legacy migration host's bike records; the email follows. */
    public static final String LEGACY_GET_BIKE_PATH = "/getBike/";

    /**
     * Path the feedback helper posts the zipped logs to, as multipart form data (hubBaseUrl + "/v1/feedback"); its
     * confirmation code is the encrypted /server-time answer.
     */
    public static final String FEEDBACK_PATH = "/v1/feedback";

    private static final String[] WHEELS = {"FR", "RR", "RL", "FL"};

    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;
    private String base = "http://127.0.0.1:8080";

    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> twoFactorCodes = new HashMap<>();
    private final Map<String, JSONObject> platformAccounts = new HashMap<>();
    private final Map<String, JSONObject> bikes = new LinkedHashMap<>();
    private final Map<String, JSONObject> sensors = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> services = new LinkedHashMap<>();
    private final Map<String, JSONObject> groups = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> supports = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, JSONObject> firmware = new LinkedHashMap<>();
    private final Map<String, byte[]> firmwareFiles = new HashMap<>();
    private final List<JSONObject> ads = new ArrayList<>();
    private final List<JSONObject> adResponses = new ArrayList<>();
    private final Map<String, JSONObject> legacy = new LinkedHashMap<>();
    private final Map<String, JSONObject> migrationVehicles = new HashMap<>();
    private final Set<String> migratedEmails = new HashSet<>();
    private final List<JSONObject> systemLogs = new ArrayList<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private final Set<String> usedFeedbackCodes = new HashSet<>();
    private final List<String> passwordResets = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();
    private UnaryOperator<String> notificationTokenCipher;
    /** The path whose requests wait for release() ("" holds none). */
    private String heldPath = "";
    private int nextUserId = 1;
    private int nextServiceId = 1;
    private int nextSupportId = 1;
    private int nextLogId = 1;
    private int nextFileId = 1;
    private int attachmentLimit = Integer.MAX_VALUE;

    /** One request as the server received it. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        /** Header names in lower case. */
        public final Map<String, String> headers;
        /** The raw body as text ("" for multipart bodies, whose parts are in fields/files). */
        public final String body;
        /** Form fields (urlencoded or multipart). */
        public final Map<String, String> fields = new LinkedHashMap<>();
        /** Multipart file parts by part name, and their file names. */
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, String> fileNames = new LinkedHashMap<>();

        Request(String method, String path, Map<String, String> query, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        /** The body as a JSON object, or an empty object when it is empty or not JSON. */
        public JSONObject json() {
            try {
                return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
    }

    /** A refusal: the status and message sent back in {"success":false,"message":...}. */
    private static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    // ---------------------------------------------------------------- life cycle

    /** Starts on 127.0.0.1:8080, the address the app's hub_base_url resource names. */
    public HubStandIn start() throws IOException {
        return start(8080);
    }

    /**
     * Starts on 127.0.0.1 at the given port (0 picks a free one). The JDK binds with
     * SO_REUSEADDR, so a port a stopped instance left in TIME_WAIT can be taken again at once.
     */
    public synchronized HubStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return this;
    }

    /** Stops the server at once and frees its port. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** The base every app URL derives from, e.g. "http://127.0.0.1:8080". */
    public String baseUrl() {
        return base;
    }

    // ---------------------------------------------------------------- seeding

    /** Adds an account that can log in with the password; returns its numeric user id. */
    public synchronized int addUser(String email, String password, String name) {
        int id = nextUserId++;
        users.put(email, obj("id", id, "email", email, "password", password, "name", name, "country", null,
                "Newsletter", false, "pressureUnit", "Not Set", "temperatureUnit", "Not Set",
                "twoFactor", false, "notification_token", ""));
        return id;
    }

    /** Makes password logins of this account ask for an emailed code first. */
    public synchronized void setTwoFactor(String email, boolean required) {
        put(userByEmail(email), "twoFactor", required);
    }

    /** The code last "emailed" to this account, or null. */
    public synchronized String twoFactorCode(String email) {
        return twoFactorCodes.get(email);
    }

    /** Opens a session for the account as a login would, and returns its token. */
    public synchronized String issueToken(String email) {
        userByEmail(email);
        String token = hex(40);
        tokens.put(token, email);
        return token;
    }

    /** Ends every session of the account; its tokens then get 403. */
    public synchronized void endSessions(String email) {
        tokens.values().removeIf(email::equals);
    }

    /**
     * Registers a Google (platform 0) or Facebook (1) sign-in token that the sign-in stand-in
     * hands the app, so /mobile-platform-login can verify it.
     */
    public synchronized void addPlatformAccount(int platform, String idToken, String email, String name) {
        platformAccounts.put(idToken, obj("platform", platform, "email", email, "name", name));
    }

    /** Adds a bike owned by the account; returns its live record (s_n, secret, invitation_key...). */
    public synchronized JSONObject addBike(String ownerEmail, String name, int bikeType) {
        return createBike(userByEmail(ownerEmail), obj("name", name, "bikeType", bikeType));
    }

    /** Installs a sensor (12-hex address) at a tire position of a bike; returns its live record. */
    public synchronized JSONObject addSensor(String bikeId, String bda, int tirePosition) {
        JSONObject bike = bikes.get(bikeId);
        if (bike == null) {
            throw new IllegalArgumentException("no bike " + bikeId);
        }
        return installSensor(bike, obj("sensorBda", bda, "tirePosition", tirePosition, "tireId", tirePosition,
                "type", "bike", "lastSeen", now()));
    }

    /** Adds a group ride owned by the account; returns its live record. */
    public synchronized JSONObject addGroupRide(String ownerEmail, String name) {
        return createGroup(userByEmail(ownerEmail), obj("name", name, "allow_to_join", true));
    }

    /** Removes a group ride, as its owner's deletion does before the members are told. */
    public synchronized void removeGroupRide(String groupId) {
        groups.remove(groupId);
    }

    /** Adds a support-team answer to a case; returns the log id. */
    public synchronized int addSupportReply(int supportId, String content) {
        JSONObject support = supports.get(supportId);
        if (support == null) {
            throw new IllegalArgumentException("no support case " + supportId);
        }
        return addLog(support, "Support", content, true);
    }

    /**
     * Puts a firmware zip on the OTA catalogue for a board code (FB = TI, FBM3 = MLX 900,
     * FBM5 = MLX 1400), replacing the one there.
     */
    public synchronized void putFirmware(String board, String version, byte[] zip) {
        String code = hex(16);
        firmware.put(board, obj("version", version, "description", "Firmware " + version,
                "date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), "code", code));
        firmwareFiles.put(code, zip);
    }

    /** Adds an advertisement (image may be null), which becomes the current one; returns its id. */
    public synchronized String addAdvertisement(String title, String description, byte[] image, boolean question) {
        String id = "ad" + hex(8);
        ads.add(obj("id", id, "title", title, "description", description,
                "image", image == null ? null : storeFile("ad", image), "is_question", question ? 1 : 0));
        return id;
    }

    /**
     * Adds a bike to the legacy host's record of this email (not yet migrated). The returned
     * record holds defaults for every field the app reads; add sensors to its "sensor" array.
     */
    public synchronized JSONObject addLegacyBike(String email, String airpair, String name, int type) {
        JSONObject record = legacy.get(email);
        if (record == null) {
            record = obj("isMigrated", 0, "SecretKey", hex(16), "FoboBike", new JSONObject());
            legacy.put(email, record);
        }
        long created = now();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject bike = obj("name", name, "type", type, "mode", 0, "createdOn", created,
                "modifiedOn", iso.format(new Date(created * 1000)), "sharee", new JSONArray(), "sensor", new JSONArray());
        for (String wheel : new String[]{"fl", "fr", "rl", "rr"}) {
            put(bike, wheel + "Min", 200);
            put(bike, wheel + "Rec", 250);
            put(bike, wheel + "Max", 300);
        }
        put(record.optJSONObject("FoboBike"), airpair, bike);
        return bike;
    }

    /** Adds a vehicle to what /migration-login hands this email in vehicle_list.details. */
    public synchronized void addMigrationVehicle(String email, JSONObject vehicle) {
        if (!migrationVehicles.containsKey(email)) {
            migrationVehicles.put(email, obj("secret", hex(16), "details", new JSONArray()));
        }
        migrationVehicles.get(email).optJSONArray("details").put(vehicle);
    }

    /** Leaves the requests on this path unanswered, as a slow server does, until release(). */
    public synchronized void hold(String path) {
        heldPath = path;
    }

    /** Answers the held requests. */
    public synchronized void release() {
        heldPath = "";
        notifyAll();
    }

    /** Refuses support attachments larger than this many bytes, as the hub does: 200 with "File too large". */
    public synchronized void setAttachmentLimit(int bytes) {
        attachmentLimit = bytes;
    }

    /**
     * Sets how a stored push token is encrypted for /get-notification-token (the app decrypts
     * it with its AesCrypto key). Without one the server answers {"found":false}.
     */
    public synchronized void setNotificationTokenCipher(UnaryOperator<String> cipher) {
        notificationTokenCipher = cipher;
    }

    // ---------------------------------------------------------------- read-back (live records)

    public synchronized List<JSONObject> users() {
        return new ArrayList<>(users.values());
    }

    public synchronized JSONObject user(String email) {
        return users.get(email);
    }

    public synchronized List<JSONObject> bikes() {
        return new ArrayList<>(bikes.values());
    }

    /** The bike with this s_n (the app's bike id / airpair), or null. */
    public synchronized JSONObject bike(String bikeId) {
        return bikes.get(bikeId);
    }

    /** Every sensor record, released ones included ("released": true). */
    public synchronized List<JSONObject> sensors() {
        return new ArrayList<>(sensors.values());
    }

    public synchronized List<JSONObject> services() {
        return new ArrayList<>(services.values());
    }

    public synchronized List<JSONObject> groupRides() {
        return new ArrayList<>(groups.values());
    }

    public synchronized List<JSONObject> supportCases() {
        return new ArrayList<>(supports.values());
    }

    public synchronized List<JSONObject> systemLogs() {
        return new ArrayList<>(systemLogs);
    }

    /** Feedback received: its form fields plus "fileName" and "fileSize". */
    public synchronized List<JSONObject> feedback() {
        return new ArrayList<>(feedback);
    }

    public synchronized List<JSONObject> adResponses() {
        return new ArrayList<>(adResponses);
    }

    public synchronized List<String> passwordResets() {
        return new ArrayList<>(passwordResets);
    }

    /** The legacy host's record of an email, or null. */
    public synchronized JSONObject legacyRecord(String email) {
        return legacy.get(email);
    }

    /** True once /migrated was posted for the email. */
    public synchronized boolean isHubMigrated(String email) {
        return migratedEmails.contains(email);
    }

    /** The bytes served at a URL this server handed out (image link, attachment), or null. */
    public synchronized byte[] file(String url) {
        return files.get(url.startsWith(base) ? url.substring(base.length()) : url);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The latest request to the path (e.g. "/v1/bike"), or null. */
    public synchronized Request lastRequest(String path) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(path)) {
                return requests.get(i);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange exchange) throws IOException {
        byte[] raw = readAll(exchange.getRequestBody());
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        synchronized (this) {
            Request req = parse(exchange, raw);
            requests.add(req);
            while (req.path.equals(heldPath)) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            Object result;
            try {
                result = route(req);
            } catch (Fail f) {
                status = f.status;
                // The token check reads a "token" key in a refusal as "session expired".
                result = obj("success", false, "message", f.getMessage(),
                        "token", f.status == 403 ? req.query.getOrDefault("token", "") : null);
                if (f.status != 403) {
                    ((JSONObject) result).remove("token");
                }
            } catch (RuntimeException e) {
                status = 500;
                result = obj("success", false, "message", "Internal error: " + e);
            }
            if (result instanceof byte[]) {
                type = req.path.startsWith("/v1/firmware") ? "application/zip" : "image/png";
                out = (byte[]) result;
            } else {
                JSONObject reply = (JSONObject) result;
                // Many handlers read "message" unchecked, so every reply carries one.
                if (!reply.has("message")) {
                    put(reply, "message", "");
                }
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(Request r) {
        String p = r.path;
        if (r.method.equals("GET")) {
            if (p.startsWith("/img/")) {
                require(files.containsKey(p), 404, "File not found");
                return files.get(p);
            }
            if (p.startsWith(LEGACY_GET_BIKE_PATH)) {
                return legacyGetBike(p.substring(LEGACY_GET_BIKE_PATH.length()));
            }
            switch (p) {
                case "/v1": return ok("version", "1.0.0");
                case "/v1/token-validity": tokenUser(r); return ok();
                case "/v1/user": return getUser(tokenUser(r));
                case "/v1/user/list-country": return getCountry(tokenUser(r));
                case "/v1/request-delete": return deleteAccount(tokenUser(r));
                case "/v1/bike/list": return bikeList(tokenUser(r));
                case "/v1/check-install": return checkInstall(tokenUser(r), r.query);
                case "/v1/incar_service_list": return serviceList(tokenUser(r), r.query.get("airpair"));
                case "/v1/bike/group-ride": return r.query.containsKey("groupId")
                        ? groupProfile(tokenUser(r), r.query.get("groupId")) : groupList(tokenUser(r));
                case "/v1/bike/group-ride-location": return groupLocations(tokenUser(r), r.query.get("group"));
                case "/v1/support/list": return r.query.containsKey("id")
                        ? supportCase(tokenUser(r), r.query.get("id")) : supportList(tokenUser(r));
                case "/get-notification-token": return notificationToken(tokenUser(r));
                case "/v1/firmware-search": return firmwareSearch(r.query.get("code"));
                case "/v1/firmware-download": return firmwareDownload(r.query.get("code"));
                case "/server-time": return ok("time", now());
                case AD_PATH: return advertisement();
                default: break;
            }
        } else if (r.method.equals("POST")) {
            JSONObject b = r.json();
            switch (p) {
                case "/v1/login": return login(b);
                case "/mobile-platform-login": return platformLogin(b);
                case "/v1/register": return register(b);
                case "/v1/forget-password": return forgotPassword(b);
                case "/v1/two-factor-login": return twoFactorLogin(b);
                case "/v1/resend-two-factor": return resendTwoFactor(b);
                case "/v1/user": return saveUnits(tokenUser(r), b);
                case "/v1/user/update-country": return saveCountry(tokenUser(r), b);
                case "/v1/app-version": return saveAppVersion(tokenUser(r), b);
                case "/v1/bike": return postBike(tokenUser(r), r.query.get("key"), b);
                case "/v1/bike/image": return bikeImage(tokenUser(r), r);
                case "/v1/fobo-share": return share(tokenUser(r), b);
                case "/migration-sharee": return migrationSharee(tokenUser(r), b);
                case "/v1/bike/sensor": return postSensor(tokenUser(r), r.query.get("key"), b);
                case "/v1/bike/replace": return replaceSensor(tokenUser(r), r.query.get("key"), b);
                case "/v1/bike/rotate": return rotateSensor(tokenUser(r), r.query.get("key"), b);
                case "/v1/insert_service": return insertService(tokenUser(r), b);
                case "/v1/update_service": return updateService(tokenUser(r), b);
                case "/v1/delete_service": return deleteService(tokenUser(r), b);
                case "/v1/bike/group-ride": return r.query.containsKey("groupId")
                        ? groupImage(tokenUser(r), r) : postGroup(tokenUser(r), b);
                case "/v1/bike/group-ride-member": return postMember(tokenUser(r), b);
                case "/v1/bike/group-ride/member": return memberInvolve(tokenUser(r), b);
                case "/v1/bike/group-ride-location": return postLocation(tokenUser(r), b);
                case "/v1/support": return postSupport(tokenUser(r), b);
                case "/v1/support-attachment": return supportAttachment(tokenUser(r), r);
                case "/send_token": return sendToken(tokenUser(r), b);
                case "/system-log": return systemLog(r);
                case "/migration-login": return migrationLogin(b);
                case "/migrated": return markMigrated(b);
                case "/bikeMigrated": return legacyMigrated(b);
                case AD_RESPONSE_PATH: return advertisementResponse(b);
                case FEEDBACK_PATH: return postFeedback(r);
                default: break;
            }
        }
        throw new Fail(404, "Not found: " + r.method + " " + p);
    }

    // ---------------------------------------------------------------- accounts

    private JSONObject tokenUser(Request r) {
        String email = tokens.get(r.query.get("token"));
        JSONObject user = email == null ? null : users.get(email);
        require(user != null, 403, "Invalid or expired token");
        return user;
    }

    private JSONObject userByEmail(String email) {
        if (!users.containsKey(email)) {
            throw new IllegalArgumentException("no user " + email);
        }
        return users.get(email);
    }

    private JSONObject session(JSONObject user) {
        return ok("token", issueToken(user.optString("email")), "email", user.optString("email"));
    }

    private JSONObject checkPassword(JSONObject b) {
        JSONObject user = users.get(b.optString("email"));
        require(user != null && !user.isNull("password") && user.optString("password").equals(b.optString("password")),
                401, "Invalid email or password");
        return user;
    }

    private String newTwoFactorCode(String email) {
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        twoFactorCodes.put(email, code);
        return code;
    }

    private JSONObject login(JSONObject b) {
        JSONObject user = checkPassword(b);
        if (user.optBoolean("twoFactor")) {
            newTwoFactorCode(user.optString("email"));
            return obj("success", false, "message", TWO_FACTOR_MESSAGE);
        }
        return session(user);
    }

    private JSONObject platformLogin(JSONObject b) {
        JSONObject account = platformAccounts.get(b.optString("id_token"));
        require(account != null && account.optInt("platform") == b.optInt("platform", -1), 401,
                "Sign-in could not be verified");
        String email = account.optString("email");
        if (!users.containsKey(email)) {
            addUser(email, null, b.optString("name", "").isEmpty() ? account.optString("name") : b.optString("name"));
        }
        return session(users.get(email));
    }

    private JSONObject register(JSONObject b) {
        String email = b.optString("email", "").trim();
        require(email.contains("@") && !b.optString("password", "").isEmpty(), 400, "Email and password are required");
        require(!users.containsKey(email), 400, "This email is already registered");
        addUser(email, b.optString("password"), b.optString("name", ""));
        JSONObject user = users.get(email);
        String country = b.optString("country", "");
        put(user, "country", country.isEmpty() ? JSONObject.NULL : country);
        put(user, "Newsletter", b.optBoolean("Newsletter"));
        return session(user);
    }

    private JSONObject forgotPassword(JSONObject b) {
        require(users.containsKey(b.optString("email")), 404, "Email not found");
        passwordResets.add(b.optString("email"));
        return ok("message", "A link to reset your password was sent to your email");
    }

    private JSONObject twoFactorLogin(JSONObject b) {
        JSONObject user = checkPassword(b);
        String email = user.optString("email");
        String code = twoFactorCodes.get(email);
        require(code != null && code.equals(b.optString("two_factor")), 400, "Invalid two factor code");
        twoFactorCodes.remove(email);
        return session(user);
    }

    private JSONObject resendTwoFactor(JSONObject b) {
        String email = b.optString("email");
        require(twoFactorCodes.containsKey(email), 400, "No two factor login is pending for this email");
        newTwoFactorCode(email);
        return ok("message", "A new code was sent to your email");
    }

    private JSONObject getUser(JSONObject user) {
        JSONObject prefs = obj("pressureUnit", user.opt("pressureUnit"), "temperatureUnit", user.opt("temperatureUnit"));
        return ok("userPreference", prefs, "email", user.optString("email"), "name", user.optString("name"));
    }

    private JSONObject saveUnits(JSONObject user, JSONObject b) {
        int pressure = b.optInt("pressureUnit", 0);
        int temperature = b.optInt("temperatureUnit", 0);
        require(pressure >= 1 && pressure <= 4 && temperature >= 1 && temperature <= 2, 400, "Invalid measurement unit");
        put(user, "pressureUnit", pressure);
        put(user, "temperatureUnit", temperature);
        return ok("message", "User preference saved");
    }

    private JSONObject getCountry(JSONObject user) {
        // An account without a country answers null, which sends the app to its country picker.
        return ok("country", user.isNull("country") ? JSONObject.NULL : user.optString("country"));
    }

    private JSONObject saveCountry(JSONObject user, JSONObject b) {
        require(!b.optString("country", "").isEmpty(), 400, "Country is required");
        put(user, "country", b.optString("country"));
        return ok("message", "Country saved");
    }

    private JSONObject saveAppVersion(JSONObject user, JSONObject b) {
        put(user, "app_version", b.optString("app_version"));
        put(user, "identity", b.optString("identity"));
        return ok("message", "App version saved");
    }

    /** Removes the account, its sessions and bikes, and its place on bikes shared with it. */
    private JSONObject deleteAccount(JSONObject user) {
        String email = user.optString("email");
        for (JSONObject bike : new ArrayList<>(bikes.values())) {
            if (bike.optString("owner").equals(email)) {
                removeBike(bike);
            } else {
                removeFrom(bike.optJSONArray("sharees"), email);
            }
        }
        endSessions(email);
        users.remove(email);
        return ok("message", "Your account has been deleted");
    }

    private JSONObject notificationToken(JSONObject user) {
        String stored = user.optString("notification_token", "");
        if (stored.isEmpty() || notificationTokenCipher == null) {
            return ok("found", false);
        }
        return ok("token", notificationTokenCipher.apply(stored));
    }

    private JSONObject sendToken(JSONObject user, JSONObject b) {
        put(user, "notification_token", b.optString("notification_token", ""));
        return ok("message", "Notification token saved");
    }

    // ---------------------------------------------------------------- bikes

    private JSONObject bikeList(JSONObject user) {
        String email = user.optString("email");
        JSONArray personal = new JSONArray();
        JSONArray share = new JSONArray();
        for (JSONObject bike : bikes.values()) {
            if (bike.optString("owner").equals(email)) {
                personal.put(bikeOut(bike));
            } else if (contains(bike.optJSONArray("sharees"), email)) {
                share.put(bikeOut(bike));
            }
        }
        return ok("result", obj("personal", personal, "share", share));
    }

    private JSONObject bikeOut(JSONObject bike) {
        JSONArray list = new JSONArray();
        for (JSONObject sensor : bikeSensors(bike)) {
            list.put(copy(sensor));
        }
        return put(copy(bike), "sensor", list);
    }

    private List<JSONObject> bikeSensors(JSONObject bike) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject sensor : sensors.values()) {
            if (!sensor.optBoolean("released") && sensor.optString("bikeId").equals(bike.optString("s_n"))) {
                list.add(sensor);
            }
        }
        return list;
    }

    private JSONObject bikeByKey(String key) {
        for (JSONObject bike : bikes.values()) {
            if (bike.optString("secret").equals(key)) {
                return bike;
            }
        }
        return null;
    }

    private boolean canUse(JSONObject user, JSONObject bike) {
        String email = user.optString("email");
        return bike.optString("owner").equals(email) || contains(bike.optJSONArray("sharees"), email);
    }

    private JSONObject ownBike(JSONObject user, String key) {
        JSONObject bike = bikeByKey(key);
        require(bike != null, 404, "Bike not found");
        require(bike.optString("owner").equals(user.optString("email")), 400, "Only the owner can change this bike");
        return bike;
    }

    /** Create (no key), update (key, action 1, version above the stored one) or release (action 2). */
    private JSONObject postBike(JSONObject user, String key, JSONObject b) {
        if (key == null || key.isEmpty()) {
            require(!b.has("action"), 400, "Bike key is required");
            JSONObject existing = bikes.get(b.optString("s_n", ""));
            require(existing == null, 400, existing != null && existing.optString("owner").equals(user.optString("email"))
                    ? "Bike exist" : "Bike belong to other user");
            JSONArray list = b.optJSONArray("sensors");
            for (int i = 0; list != null && i < list.length(); i++) {
                checkFreeAddress(list.optJSONObject(i).optString("sensorBda"));
            }
            JSONObject bike = createBike(user, b);
            for (int i = 0; list != null && i < list.length(); i++) {
                installSensor(bike, list.optJSONObject(i));
            }
            return ok("message", "Bike saved", "secret", bike.optString("secret"), "airpair", bike.optString("s_n"));
        }
        JSONObject bike = ownBike(user, key);
        int action = b.optInt("action", 0);
        if (action == 2) {
            removeBike(bike);
            return ok("message", "Bike released");
        }
        require(action == 1, 400, "Unknown action");
        require(b.optInt("version", 0) > bike.optInt("version"), 400, "Server version is " + bike.optInt("version"));
        put(bike, "version", b.optInt("version"));
        applyBikeFields(bike, b);
        put(bike, "last_sync", String.valueOf(now()));
        return ok("message", "Bike updated", "secret", bike.optString("secret"), "airpair", bike.optString("s_n"));
    }

    private JSONObject createBike(JSONObject user, JSONObject b) {
        String sn = b.optString("s_n", "");
        sn = sn.isEmpty() ? hex(10).toUpperCase(Locale.US) : sn;
        long created = b.optLong("createdTimestamp", now());
        JSONObject bike = obj("s_n", sn, "_id", hex(24), "secret", hex(32), "owner", user.optString("email"),
                "invitation_key", base + "/share-bike?code=" + hex(16), "version", 1, "name", "", "bikeType", 1,
                "getZeroAlert", false, "createdTimestamp", created, "lastSeen", b.optLong("lastSeenTimestamp", created),
                "last_sync", String.valueOf(now()), "image", null, "details", null, "pressureSettings", null,
                "sharees", new JSONArray());
        applyBikeFields(bike, b);
        bikes.put(sn, bike);
        return bike;
    }

    private void applyBikeFields(JSONObject bike, JSONObject b) {
        put(bike, "name", b.optString("name", bike.optString("name")));
        put(bike, "bikeType", b.optInt("bikeType", bike.optInt("bikeType")));
        put(bike, "getZeroAlert", b.optBoolean("getZeroAlert", bike.optBoolean("getZeroAlert")));
        put(bike, "createdTimestamp", b.optLong("createdTimestamp", bike.optLong("createdTimestamp")));
        JSONObject d = b.optJSONObject("details");
        if (d != null) {
            put(bike, "details", obj("vehicleMake", d.optString("vehicleMake", ""),
                    "vehicleModel", d.optString("vehicleModel", ""), "vehicleYear", d.optInt("vehicleYear", 0)));
        }
        if (b.has("pressureSettings")) {
            put(bike, "pressureSettings", pressureSettings(b.optJSONObject("pressureSettings")));
        }
    }

    /** All four wheels with every limit as ints, or JSON null (the app reads all or nothing). */
    private Object pressureSettings(JSONObject in) {
        JSONObject out = new JSONObject();
        for (String wheel : WHEELS) {
            JSONObject w = in == null ? null : in.optJSONObject(wheel);
            if (w == null) {
                return JSONObject.NULL;
            }
            JSONObject limits = new JSONObject();
            for (String k : new String[]{"max", "maxL2", "maxL3", "min", "minL2", "minL3", "rec"}) {
                put(limits, k, w.optInt(k, 0));
            }
            put(out, wheel, limits);
        }
        return out;
    }

    private void removeBike(JSONObject bike) {
        for (JSONObject sensor : bikeSensors(bike)) {
            put(sensor, "released", true);
        }
        bikes.remove(bike.optString("s_n"));
    }

    private JSONObject bikeImage(JSONObject user, Request r) {
        JSONObject bike = ownBike(user, r.query.get("key"));
        require(r.files.containsKey("image"), 400, "No image was uploaded");
        String link = storeFile("bike", r.files.get("image"));
        put(bike, "image", link);
        return ok("message", "Image uploaded", "link", link);
    }

    /**
     * Action 1 accepts a share code (or the link holding it). Action 2 removes a sharee: the
     * owner may remove anyone, a sharee only itself; the key is the code, the link or the secret.
     */
    private JSONObject share(JSONObject user, JSONObject b) {
        String key = b.optString("key", "");
        String code = key.contains("code=") ? key.substring(key.indexOf("code=") + 5) : key;
        JSONObject bike = null;
        for (JSONObject candidate : bikes.values()) {
            String link = candidate.optString("invitation_key");
            if (link.substring(link.indexOf("code=") + 5).equals(code) || candidate.optString("secret").equals(key)) {
                bike = candidate;
            }
        }
        require(bike != null && !code.isEmpty(), 404, "Share code is invalid or no longer exists");
        String email = user.optString("email");
        boolean owner = bike.optString("owner").equals(email);
        JSONArray sharees = bike.optJSONArray("sharees");
        int action = b.optInt("action", 0);
        if (action == 1) {
            require(!owner, 400, "You are the owner of this bike");
            if (!contains(sharees, email)) {
                sharees.put(email);
            }
        } else {
            require(action == 2, 400, "Unknown action");
            String target = b.optString("email", "");
            require(owner || target.equals(email), 400, "Only the owner can remove other sharees");
            require(contains(sharees, target), 404, "Sharee not found");
            removeFrom(sharees, target);
        }
        return ok("name", bike.optString("name"), "airpair", bike.optString("s_n"));
    }

    private JSONObject migrationSharee(JSONObject user, JSONObject b) {
        JSONObject bike = bikeByKey(b.optString("secret"));
        require(bike != null, 404, "Bike not found");
        require(bike.optString("owner").equals(user.optString("email")), 400, "Bike belong to other user");
        JSONArray emails = b.optJSONArray("email");
        for (int i = 0; emails != null && i < emails.length(); i++) {
            String email = emails.optString(i);
            if (!email.equals(bike.optString("owner")) && !contains(bike.optJSONArray("sharees"), email)) {
                bike.optJSONArray("sharees").put(email);
            }
        }
        return ok("message", "Sharees saved");
    }

    // ---------------------------------------------------------------- sensors

    private JSONObject activeSensor(String bda) {
        for (JSONObject sensor : sensors.values()) {
            if (!sensor.optBoolean("released") && sensor.optString("bda").equalsIgnoreCase(bda)) {
                return sensor;
            }
        }
        return null;
    }

    /** One installed sensor per address, across all bikes. */
    private void checkFreeAddress(String bda) {
        require(activeSensor(bda) == null, 400, "You cannot install more than one sensor with the same address " + bda);
    }

    /** A sensor's key is its bike's secret, so later calls with either key reach the same bike. */
    private JSONObject installSensor(JSONObject bike, JSONObject b) {
        String id = hex(24);
        JSONObject sensor = obj("_id", id, "bda", b.optString("sensorBda"), "bikeId", bike.optString("s_n"),
                "secret", bike.optString("secret"), "owner", bike.optString("owner"), "version", 1, "released", false,
                "createdTimestamp", b.optLong("createdTimestamp", now()));
        applySensorFields(sensor, b);
        sensors.put(id, sensor);
        return sensor;
    }

    private void applySensorFields(JSONObject sensor, JSONObject b) {
        put(sensor, "airpair", b.optString("airpair", sensor.optString("airpair", "")));
        for (String k : new String[]{"tireId", "tirePosition", "pressure", "battery", "temperature", "status",
                "isRotating", "alertType", "mode"}) {
            put(sensor, k, b.optInt(k, sensor.optInt(k, 0)));
        }
        if (b.has("alert_type")) {
            put(sensor, "alertType", b.optInt("alert_type"));
        }
        for (String k : new String[]{"type", "secretKey", "firmware", "hardware"}) {
            put(sensor, k, b.isNull(k) ? sensor.optString(k, "") : b.optString(k));
        }
        long lastSeen = b.optLong("lastSeen", Long.parseLong(sensor.optString("lastSeenTimestamp", "0")));
        put(sensor, "lastSeenTimestamp", String.valueOf(lastSeen));
        put(sensor, "last_sync", String.valueOf(now()));
    }

    /** Install (no _id), update (_id) or release (_id, released:true) through the bike's key. */
    private JSONObject postSensor(JSONObject user, String key, JSONObject b) {
        JSONObject bike = bikeByKey(key);
        if (b.has("_id")) {
            JSONObject sensor = sensors.get(b.optString("_id"));
            require(sensor != null && !sensor.optBoolean("released") && bike != null
                    && sensor.optString("bikeId").equals(bike.optString("s_n")), 400, "This sensor no longer exists");
            require(canUse(user, bike), 400, "This bike is not shared with you");
            if (b.optBoolean("released")) {
                put(sensor, "released", true);
                return ok("message", "Sensor released");
            }
            applySensorFields(sensor, b);
            put(sensor, "version", sensor.optInt("version") + 1);
            return ok("sensor_id", sensor.optString("_id"));
        }
        require(bike != null, 400, "This bike no longer exists");
        require(canUse(user, bike), 400, "This bike is not shared with you");
        checkFreeAddress(b.optString("sensorBda"));
        return ok("sensor_id", installSensor(bike, b).optString("_id"));
    }

    private JSONObject sensorOnBike(JSONObject user, String key, String bda) {
        JSONObject bike = bikeByKey(key);
        JSONObject sensor = activeSensor(bda);
        require(bike != null && sensor != null && sensor.optString("bikeId").equals(bike.optString("s_n")), 404,
                "Sensor " + bda + " no longer exists on this bike");
        require(canUse(user, bike), 400, "This bike is not shared with you");
        return sensor;
    }

    /** The old sensor's record takes the new address and readings, keeping its id and position. */
    private JSONObject replaceSensor(JSONObject user, String key, JSONObject b) {
        JSONObject sensor = sensorOnBike(user, key, b.optString("old_bda"));
        String bda = b.optString("bda");
        if (!bda.equalsIgnoreCase(sensor.optString("bda"))) {
            checkFreeAddress(bda);
        }
        put(sensor, "bda", bda);
        applySensorFields(sensor, b);
        put(sensor, "version", sensor.optInt("version") + 1);
        return ok("message", "Sensor replaced");
    }

    /** Moves the sensor to another tire; a sensor already there takes the old position. */
    private JSONObject rotateSensor(JSONObject user, String key, JSONObject b) {
        JSONObject sensor = sensorOnBike(user, key, b.optString("bda"));
        int from = sensor.optInt("tirePosition");
        int to = b.optInt("tirePosition", 0);
        require(b.optInt("oldTirePosition", from) == from, 400, "Sensor is not at tire position " + b.optInt("oldTirePosition"));
        require(to >= 1 && to <= 4, 400, "Invalid tire position");
        for (JSONObject other : bikeSensors(bikes.get(sensor.optString("bikeId")))) {
            if (other != sensor && other.optInt("tirePosition") == to) {
                put(other, "tirePosition", from);
                put(other, "version", other.optInt("version") + 1);
            }
        }
        put(sensor, "tirePosition", to);
        put(sensor, "version", sensor.optInt("version") + 1);
        return ok("message", "Sensor rotated");
    }

    /** installed = the address is on a bike (on the given bike when airpair is sent). */
    private JSONObject checkInstall(JSONObject user, Map<String, String> q) {
        String bda = q.get("bda");
        require(bda != null && !bda.isEmpty(), 400, "bda is required");
        JSONObject sensor = activeSensor(bda);
        String airpair = q.get("airpair");
        return ok("installed", sensor != null && (airpair == null || sensor.optString("bikeId").equals(airpair)));
    }

    // ---------------------------------------------------------------- service records

    private void requireBike(JSONObject user, String bikeId) {
        JSONObject bike = bikes.get(bikeId);
        require(bike != null && canUse(user, bike), 404, "Bike not found");
    }

    private JSONObject serviceList(JSONObject user, String airpair) {
        JSONArray result = new JSONArray();
        for (JSONObject service : services.values()) {
            JSONObject bike = bikes.get(service.optString("serial_number"));
            if (bike != null && canUse(user, bike)
                    && (airpair == null || airpair.isEmpty() || airpair.equals(service.optString("serial_number")))) {
                result.put(copy(service));
            }
        }
        return ok("result", result);
    }

    private JSONObject insertService(JSONObject user, JSONObject b) {
        requireBike(user, b.optString("incar"));
        int id = nextServiceId++;
        JSONObject service = obj("record_id", id, "serial_number", b.optString("incar"), "user_id", user.optInt("id"),
                "bda", "");
        applyService(service, b);
        services.put(id, service);
        return ok("message", "Service record saved", "record_id", id);
    }

    private void applyService(JSONObject service, JSONObject b) {
        put(service, "last_service", b.optLong("previous", 0));
        put(service, "next_service", b.optLong("next", 0));
        put(service, "item", b.optString("item", ""));
        put(service, "description", b.optString("description", ""));
        put(service, "alert_receive", b.optBoolean("alert_receive"));
        put(service, "alert_before", b.isNull("alert_before") ? JSONObject.NULL : (Object) b.optLong("alert_before"));
    }

    private JSONObject serviceRecord(JSONObject user, JSONObject b) {
        JSONObject service = services.get(b.optInt("id", -1));
        require(service != null, 404, "Service record not found");
        requireBike(user, service.optString("serial_number"));
        return service;
    }

    private JSONObject updateService(JSONObject user, JSONObject b) {
        applyService(serviceRecord(user, b), b);
        return ok("message", "Service record updated");
    }

    private JSONObject deleteService(JSONObject user, JSONObject b) {
        services.remove(serviceRecord(user, b).optInt("record_id"));
        return ok("message", "Service record deleted");
    }

    // ---------------------------------------------------------------- group rides

    private JSONObject group(String groupId, String notFound) {
        JSONObject group = groups.get(groupId == null ? "" : groupId);
        require(group != null, 404, notFound);
        return group;
    }

    private JSONObject member(JSONObject group, String email) {
        JSONArray members = group.optJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.optJSONObject(i).optString("email").equals(email)) {
                return members.optJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject ownMember(JSONObject group, JSONObject user) {
        JSONObject m = member(group, user.optString("email"));
        require(m != null, 400, "You are not a member of this group");
        return m;
    }

    private JSONObject ownGroup(JSONObject user, String groupId) {
        JSONObject group = group(groupId, "Group not found");
        require(group.optString("owner").equals(user.optString("email")), 400, "Only the group owner can do this");
        return group;
    }

    private JSONObject groupOut(JSONObject group) {
        JSONObject out = copy(group);
        out.remove("members");
        return out;
    }

    private JSONObject groupList(JSONObject user) {
        JSONArray list = new JSONArray();
        for (JSONObject group : groups.values()) {
            if (member(group, user.optString("email")) != null) {
                list.put(groupOut(group));
            }
        }
        return ok("list", list);
    }

    /** Any signed-in user may look a group up by id: the invitation code is the group id. */
    private JSONObject groupProfile(JSONObject user, String groupId) {
        JSONObject group = group(groupId, "Group not found");
        return ok("group", groupOut(group), "members", copy(group).optJSONArray("members"));
    }

    private JSONObject groupLocations(JSONObject user, String groupId) {
        JSONObject group = group(groupId, "Group not found");
        ownMember(group, user);
        return ok("result", copy(group).optJSONArray("members"));
    }

    /** The owner is the first member, riding the bike sent as airpair. */
    private JSONObject createGroup(JSONObject user, JSONObject b) {
        String id = "G" + hex(11).toUpperCase(Locale.US);
        JSONObject group = obj("groupId", id, "name", b.optString("name", ""), "owner", user.optString("email"),
                "eventActive", false, "allow_to_join", b.optBoolean("allow_to_join", true),
                "group_created_date", new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date()),
                "invitation", base + "/group-ride-invitation?code=" + id, "image", null, "route_location", route(b),
                "members", new JSONArray());
        groups.put(id, group);
        joinGroup(group, user, b.optString("airpair", ""), b.optString("rider_lat", ""), b.optString("rider_long", ""));
        return group;
    }

    /** {origin:{lat,long}, destination:{lat,long}} as strings, or null when all four are 0. */
    private Object route(JSONObject b) {
        double[] v = {b.optDouble("origin_lat", 0), b.optDouble("origin_long", 0),
                b.optDouble("destination_lat", 0), b.optDouble("destination_long", 0)};
        if (v[0] == 0 && v[1] == 0 && v[2] == 0 && v[3] == 0) {
            return JSONObject.NULL;
        }
        return obj("origin", latLong(String.valueOf(v[0]), String.valueOf(v[1])),
                "destination", latLong(String.valueOf(v[2]), String.valueOf(v[3])));
    }

    private Object latLong(String lat, String lng) {
        return lat.isEmpty() || lng.isEmpty() ? JSONObject.NULL : obj("lat", lat, "long", lng);
    }

    private JSONObject joinGroup(JSONObject group, JSONObject user, String bikeId, String lat, String lng) {
        JSONObject m = member(group, user.optString("email"));
        if (m == null) {
            m = obj("email", user.optString("email"), "foboUser", true, "involve", false, "lastSeen", 0L,
                    "sos", false, "sensors", null);
            group.optJSONArray("members").put(m);
        }
        put(m, "name", user.optString("name"));
        put(m, "position", latLong(lat, lng));
        setMemberBike(m, bikeId);
        return m;
    }

    private void setMemberBike(JSONObject m, String bikeId) {
        JSONObject bike = bikes.get(bikeId);
        put(m, "bikeId", bikeId.isEmpty() ? JSONObject.NULL : bikeId);
        put(m, "bikeType", bike == null ? JSONObject.NULL : (Object) bike.optInt("bikeType"));
        put(m, "getZeroAlert", bike != null && bike.optBoolean("getZeroAlert"));
    }

    /** Action 1 create, 2 update (name, active, route), 3 delete, 4 event on/off; 2-4 owner only. */
    private JSONObject postGroup(JSONObject user, JSONObject b) {
        int action = b.optInt("action", 0);
        if (action == 1) {
            require(!b.optString("name", "").isEmpty(), 400, "Group name is required");
            return ok("groupId", createGroup(user, b).optString("groupId"));
        }
        JSONObject group = ownGroup(user, b.optString("groupId"));
        if (action == 2) {
            put(group, "name", b.optString("name", group.optString("name")));
            setEvent(group, b.optInt("active", group.optBoolean("eventActive") ? 1 : 0) == 1);
            put(group, "route_location", route(b));
            return ok("message", "Group updated");
        } else if (action == 3) {
            groups.remove(group.optString("groupId"));
            return ok("message", "Group deleted");
        }
        require(action == 4, 400, "Unknown action");
        setEvent(group, b.optBoolean("eventActive"));
        // The owner who starts the event rides in it.
        put(ownMember(group, user), "involve", b.optBoolean("eventActive"));
        return ok("message", b.optBoolean("eventActive") ? "Event started" : "Event stopped");
    }

    /** Stopping an event ends every member's involvement in it. */
    private void setEvent(JSONObject group, boolean active) {
        put(group, "eventActive", active);
        JSONArray members = group.optJSONArray("members");
        for (int i = 0; !active && i < members.length(); i++) {
            put(members.optJSONObject(i), "involve", false);
        }
    }

    private JSONObject groupImage(JSONObject user, Request r) {
        JSONObject group = ownGroup(user, r.query.get("groupId"));
        if ("true".equals(r.query.get("remove"))) {
            put(group, "image", JSONObject.NULL);
            return ok("message", "Group image removed");
        }
        require(r.files.containsKey("image"), 400, "No image was uploaded");
        put(group, "image", storeFile("group", r.files.get("image")));
        return ok("message", "Group image uploaded");
    }

    /** Action 1 join, 2 remove (owner: anyone but itself; member: itself), 3 update own entry. */
    private JSONObject postMember(JSONObject user, JSONObject b) {
        JSONObject group = group(b.optString("groupId"), "Group not found");
        String email = user.optString("email");
        int action = b.optInt("action", 0);
        if (action == 2) {
            String target = b.optString("email", "");
            require(group.optString("owner").equals(email) || target.equals(email), 400,
                    "Only the group owner can remove other members");
            require(!target.equals(group.optString("owner")), 400, "The group owner cannot leave the group");
            JSONArray members = group.optJSONArray("members");
            for (int i = members.length() - 1; i >= 0; i--) {
                if (members.optJSONObject(i).optString("email").equals(target)) {
                    members.remove(i);
                    return ok("message", "Member removed");
                }
            }
            throw new Fail(404, "Member not found");
        }
        require(action == 1 || action == 3, 400, "Unknown action");
        JSONObject m;
        if (action == 1) {
            m = joinGroup(group, user, b.optString("bike", ""), b.optString("lat", ""), b.optString("long", ""));
        } else {
            m = ownMember(group, user);
            setMemberBike(m, b.optString("bike", ""));
            put(m, "involve", b.optInt("involve", 0) == 1);
        }
        if (!b.optString("name", "").isEmpty()) {
            put(m, "name", b.optString("name"));
        }
        return ok("message", action == 1 ? "Joined the group" : "Member updated");
    }

    private JSONObject memberInvolve(JSONObject user, JSONObject b) {
        put(ownMember(group(b.optString("groupId"), "Group not found"), user), "involve", b.optInt("action", 0) == 1);
        return ok("message", "Member status updated");
    }

    /** A member's heartbeat while the event runs: position, time and the four tires' readings. */
    private JSONObject postLocation(JSONObject user, JSONObject b) {
        JSONObject group = group(b.optString("groupId"), "Group ride not found");
        require(group.optBoolean("eventActive"), 400, "Event not active");
        JSONObject m = ownMember(group, user);
        put(m, "position", latLong(b.optString("lat", ""), b.optString("long", "")));
        put(m, "lastSeen", b.optLong("lastSeen", now()));
        put(m, "sos", b.optBoolean("sos"));
        JSONObject details = b.optJSONObject("bike_details");
        JSONArray list = new JSONArray();
        for (int pos = 1; details != null && pos <= 4; pos++) {
            JSONObject tire = details.optJSONObject(String.valueOf(pos));
            if (tire != null) {
                JSONObject s = obj("position", pos, "lastSeen", tire.optString("lastSeen", "0"),
                        "type", tire.optString("sensorType", ""));
                for (String k : new String[]{"tireId", "alertType", "temperature", "pressure", "status", "battery"}) {
                    put(s, k, tire.optInt(k, 0));
                }
                list.put(s);
            }
        }
        put(m, "sensors", details == null ? JSONObject.NULL : list);
        return ok("message", "Location saved");
    }

    // ---------------------------------------------------------------- support

    private int addLog(JSONObject support, String from, String content, boolean admin) {
        int id = nextLogId++;
        support.optJSONArray("logs").put(obj("logId", id, "from", from, "content", content, "admin", admin,
                "created_at", now(), "attachment", null, "filename", null));
        return id;
    }

    private JSONObject ownSupport(JSONObject user, String id) {
        JSONObject support = id != null && id.matches("\\d{1,9}") ? supports.get(Integer.parseInt(id)) : null;
        require(support != null && support.optInt("user_id") == user.optInt("id"), 404, "Support case not found");
        return support;
    }

    private JSONObject supportList(JSONObject user) {
        JSONArray result = new JSONArray();
        for (JSONObject support : supports.values()) {
            if (support.optInt("user_id") == user.optInt("id")) {
                JSONObject out = copy(support);
                out.remove("logs");
                result.put(out);
            }
        }
        return ok("result", result);
    }

    private JSONObject supportCase(JSONObject user, String id) {
        return ok("result", new JSONArray().put(copy(ownSupport(user, id))));
    }

    /** A new case (no support_id) or a reply in the user's case; both add a log entry. */
    private JSONObject postSupport(JSONObject user, JSONObject b) {
        require(!b.optString("content", "").isEmpty(), 400, "Content is required");
        JSONObject support;
        if (b.has("support_id")) {
            support = ownSupport(user, b.optString("support_id"));
        } else {
            int id = nextSupportId++;
            support = obj("support_id", id, "user_id", user.optInt("id"), "email", user.optString("email"),
                    "name", user.optString("name"), "title", b.optString("title", ""), "content", b.optString("content"),
                    "solved", 0, "solved_by", "", "remark", "", "created_at", now(), "logs", new JSONArray());
            supports.put(id, support);
        }
        int logId = addLog(support, user.optString("name"), b.optString("content"), false);
        return ok("message", "Support request sent", "supportId", String.valueOf(support.optInt("support_id")),
                "logId", String.valueOf(logId));
    }

    private JSONObject supportAttachment(JSONObject user, Request r) {
        JSONArray logs = ownSupport(user, r.query.get("id")).optJSONArray("logs");
        for (int i = 0; i < logs.length(); i++) {
            JSONObject log = logs.optJSONObject(i);
            if (String.valueOf(log.optInt("logId")).equals(r.query.get("log"))) {
                require(r.files.containsKey("file"), 400, "No file was uploaded");
                if (r.files.get("file").length > attachmentLimit) {
                    return obj("success", false, "message", "File too large");
                }
                String link = storeFile("support", r.files.get("file"));
                put(log, "attachment", link);
                put(log, "filename", r.fileNames.get("file"));
                return ok("message", "Attachment uploaded", "link", link);
            }
        }
        throw new Fail(404, "Support log not found");
    }

    // ---------------------------------------------------------------- firmware, logs, ads, feedback

    private JSONObject firmwareSearch(String board) {
        JSONObject entry = firmware.get(board == null ? "" : board);
        require(entry != null, 404, "No firmware found for " + board);
        return put(copy(entry), "success", true);
    }

    private byte[] firmwareDownload(String code) {
        require(firmwareFiles.containsKey(code == null ? "" : code), 404, "Firmware not found");
        return firmwareFiles.get(code);
    }

    /** Form or multipart fields; the bearer value is the app's encrypted time, taken as given. */
    private JSONObject systemLog(Request r) {
        String auth = r.headers.getOrDefault("authorization", "");
        require(auth.startsWith("Bearer ") && auth.length() > 7, 403, "Unauthorized");
        JSONObject entry = obj("received_at", now());
        for (Map.Entry<String, String> e : r.fields.entrySet()) {
            put(entry, e.getKey(), e.getValue());
        }
        systemLogs.add(entry);
        return ok("message", "Log received");
    }

    private JSONObject advertisement() {
        JSONObject ad = ads.isEmpty() ? null : ads.get(ads.size() - 1);
        return ad == null ? obj("success", false, "message", "No advertisement") : ok("object", copy(ad), "data", copy(ad));
    }

    private JSONObject advertisementResponse(JSONObject b) {
        for (JSONObject ad : ads) {
            if (ad.optString("id").equals(b.optString("key"))) {
                adResponses.add(copy(b));
                return ok("message", "Response saved");
            }
        }
        throw new Fail(404, "Advertisement not found");
    }

    /**
     * Fields email, type, subject, message, name, code and one file part. 200 saved, 400 the
     * code was used before, 403 no code, 422 no email or file.
     */
    private JSONObject postFeedback(Request r) {
        String code = r.fields.getOrDefault("code", "");
        require(!code.isEmpty(), 403, "Feedback code missing");
        require(!usedFeedbackCodes.contains(code), 400, "Duplicate feedback");
        require(!r.files.isEmpty() && !r.fields.getOrDefault("email", "").isEmpty(), 422, "Email and log file are required");
        usedFeedbackCodes.add(code);
        String part = r.files.keySet().iterator().next();
        JSONObject entry = obj("fileName", r.fileNames.get(part), "fileSize", r.files.get(part).length);
        for (Map.Entry<String, String> e : r.fields.entrySet()) {
            put(entry, e.getKey(), e.getValue());
        }
        feedback.add(entry);
        return ok("message", "Feedback received");
    }

    // ---------------------------------------------------------------- migration

    /** A session for the email, with its seeded vehicles until /migrated was posted. */
    private JSONObject migrationLogin(JSONObject b) {
        String email = b.optString("email");
        JSONObject vehicles = migrationVehicles.get(email);
        if (!users.containsKey(email)) {
            require(vehicles != null, 404, "Email not found");
            addUser(email, null, "");
        }
        JSONObject reply = session(users.get(email));
        return vehicles == null || migratedEmails.contains(email) ? reply : put(reply, "vehicle_list", copy(vehicles));
    }

    private JSONObject markMigrated(JSONObject b) {
        String email = b.optString("email");
        require(users.containsKey(email), 404, "Email not found");
        return migratedEmails.add(email) ? ok("message", "Migration recorded")
                : obj("success", false, "message", "This email is migrated");
    }

    private JSONObject legacyGetBike(String email) {
        JSONObject record = legacy.get(email);
        return record == null ? obj("err", "Email Not Found") : copy(record);
    }

    private JSONObject legacyMigrated(JSONObject b) {
        JSONObject record = legacy.get(b.optString("from"));
        if (record != null) {
            put(record, "isMigrated", 1);
        }
        return record == null ? obj("done", "", "err", "Email Not Found") : obj("done", "migration done");
    }

    // ---------------------------------------------------------------- plumbing

    private Request parse(HttpExchange exchange, byte[] raw) {
        Map<String, String> query = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), query);
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
            headers.put(e.getKey().toLowerCase(Locale.US), e.getValue().isEmpty() ? "" : e.getValue().get(0));
        }
        String contentType = headers.getOrDefault("content-type", "");
        boolean multipart = contentType.startsWith("multipart/form-data");
        Request req = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query, headers,
                multipart ? "" : new String(raw, StandardCharsets.UTF_8));
        if (multipart) {
            parseMultipart(contentType, raw, req);
        } else if (contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(req.body, req.fields);
        }
        return req;
    }

    private static void parseForm(String text, Map<String, String> into) {
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Splits multipart/form-data into text fields and file parts (those with a filename). */
    private static void parseMultipart(String contentType, byte[] raw, Request req) {
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return;
        }
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(raw, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            int next = indexOf(raw, delimiter, start);
            int headerEnd = indexOf(raw, blank, start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            String head = new String(raw, start, headerEnd - start, StandardCharsets.UTF_8);
            int end = next - 2 >= headerEnd + 4 ? next - 2 : next;
            byte[] data = new byte[end - (headerEnd + 4)];
            System.arraycopy(raw, headerEnd + 4, data, 0, data.length);
            String name = attribute(head, "name");
            String fileName = attribute(head, "filename");
            if (name != null && fileName != null) {
                req.files.put(name, data);
                req.fileNames.put(name, fileName);
            } else if (name != null) {
                req.fields.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String head, String key) {
        for (String piece : head.split(";|\r\n")) {
            String t = piece.trim();
            if (t.startsWith(key + "=")) {
                return t.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Stores bytes at /img/<kind>/<name>.png. The app takes the file name from the sixth "/"
     * piece of the URL (index 5) and needs a dot in it.
     */
    private String storeFile(String kind, byte[] data) {
        String path = "/img/" + kind + "/" + kind + (nextFileId++) + hex(8) + ".png";
        files.put(path, data);
        return base + path;
    }

    private static void require(boolean condition, int status, String message) {
        if (!condition) {
            throw new Fail(status, message);
        }
    }

    /** Builds an object from key, value pairs; a null value is stored as JSON null. */
    private static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            put(o, (String) keyValues[i], keyValues[i + 1] == null ? JSONObject.NULL : keyValues[i + 1]);
        }
        return o;
    }

    /** A success reply with the given key, value pairs. */
    private static JSONObject ok(Object... keyValues) {
        return put(obj(keyValues), "success", true);
    }

    private static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static void removeFrom(JSONArray array, String value) {
        for (int i = array.length() - 1; i >= 0; i--) {
            if (value.equals(array.optString(i))) {
                array.remove(i);
            }
        }
    }

    private String hex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}

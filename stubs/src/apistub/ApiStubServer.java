// Stand-in for the car-sharing app's REST API server, which can't be had here. It serves every
// call of the API contract (API.md) from data kept in memory, seeded from stubs/data/seed.json,
// and serves the images in stubs/images/ plus those uploaded while it runs.
// Start it from the repository root (it reads api_url, api_username and api_password from
// src/main/res/values/config.xml and uses stubs/ as its data directory):
//   mvn -q compile exec:java -Dexec.mainClass=apistub.ApiStubServer -Dexec.classpathScope=compile
// (or give the arguments with -Dexec.args="API_URL USERNAME PASSWORD [DATA_DIR]"). Tests call start(...) in-process.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiStubServer {
    static final DateTimeFormatter OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter IN = DateTimeFormatter.ofPattern("d-M-yyyy H:mm");
    static final String[] DRIVER_FIELDS = {"id", "first_name", "last_name", "email", "mobile", "mobile_main",
            "mobile_prefix", "mobile_name_code", "mobile_verified", "pin", "licence_verified", "avatar",
            "licence_images", "balance", "disability"};

    static final class Rental {
        String id, driverId, vehicleId, startStation, endStation, km;
        LocalDateTime start, end;
    }

    static final class Reservation {
        String id, driverId, vehicleId;
        LocalDateTime start, end;
        boolean cancelled;
    }

    private final String username, password;
    private final Path imagesDir, uploadDir;
    private final Map<String, JSONObject> stations = new LinkedHashMap<>();
    private final Map<String, JSONObject> vehicles = new LinkedHashMap<>();
    private final Map<String, JSONObject> drivers = new LinkedHashMap<>();
    private final List<Rental> rentals = new ArrayList<>();
    private final Map<String, Reservation> reservations = new LinkedHashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Random random = new SecureRandom();
    private int nextReservation = 1, nextUpload = 1;
    private HttpServer http;
    private ExecutorService pool;

    private ApiStubServer(String username, String password, File dataDir) throws IOException {
        this.username = username;
        this.password = password;
        imagesDir = new File(dataDir, "images").toPath().toAbsolutePath().normalize();
        try {
            load(new File(dataDir, "data/seed.json").toPath());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("bad seed data: " + e.getMessage(), e);
        }
        uploadDir = Files.createTempDirectory("apistub-images").toAbsolutePath().normalize();
    }

    /** Starts a server on the host and port of apiUrl (e.g. http://127.0.0.1:18080). */
    public static ApiStubServer start(String apiUrl, String username, String password, File dataDir) throws IOException {
        URI uri = URI.create(apiUrl.trim());
        String host = uri.getHost() == null ? "127.0.0.1" : uri.getHost();
        int port = uri.getPort() < 0 ? 80 : uri.getPort();
        ApiStubServer s = new ApiStubServer(username, password, dataDir);
        try {
            s.http = HttpServer.create(new InetSocketAddress(host, port), 0);
        } catch (IOException e) {
            s.deleteUploads();
            throw e;
        }
        s.pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "apistub-http");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        deleteUploads();
    }

    /** The port the server listens on. */
    public int port() {
        return http.getAddress().getPort();
    }

    /** The last SMS code sent to the driver (the stub's stand-in for the SMS), or null. */
    public synchronized String smsCode(String driverId) {
        return smsCodes.get(id(driverId));
    }

    public static void main(String[] args) throws Exception {
        String url, user, pass;
        if (args.length >= 3) {
            url = args[0];
            user = args[1];
            pass = args[2];
        } else {
            String xml = new String(Files.readAllBytes(Path.of("src/main/res/values/config.xml")), StandardCharsets.UTF_8);
            url = setting(xml, "api_url");
            user = setting(xml, "api_username");
            pass = setting(xml, "api_password");
        }
        File data = new File(args.length >= 4 ? args[3] : "stubs");
        ApiStubServer s = start(url, user, pass, data);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("API stub listening on " + url + " (port " + s.port() + ", user " + user
                + ", data " + data.getAbsolutePath() + ", uploads " + s.uploadDir + ")");
        Thread.currentThread().join();
    }

    static String setting(String xml, String name) {
        Matcher m = Pattern.compile("<string\\s+name\\s*=\\s*\"" + name + "\"[^>]*>(.*?)</string>", Pattern.DOTALL).matcher(xml);
        if (!m.find()) throw new IllegalArgumentException("config.xml has no string " + name);
        return m.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    // ---- seed ----

    private void load(Path seedFile) throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
        JSONArray a = seed.getJSONArray("stations");
        for (int i = 0; i < a.length(); i++) stations.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
        a = seed.getJSONArray("vehicles");
        for (int i = 0; i < a.length(); i++) vehicles.put(a.getJSONObject(i).getString("vehicle_id"), a.getJSONObject(i));
        a = seed.getJSONArray("drivers");
        for (int i = 0; i < a.length(); i++) drivers.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
        a = seed.getJSONArray("rentals");
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Rental r = new Rental();
            r.id = o.getString("id");
            r.driverId = o.getString("driver_id");
            r.vehicleId = o.getString("vehicle_id");
            r.startStation = o.getString("start_station_id");
            r.endStation = str(o, "end_station_id");
            r.km = o.optString("km", "0");
            r.start = o.has("start_date") ? LocalDateTime.parse(o.getString("start_date"), OUT)
                    : now.minusMinutes(Long.parseLong(o.getString("started_minutes_ago")));
            String end = str(o, "end_date");
            r.end = end.isEmpty() || end.equals("-") ? null : LocalDateTime.parse(end, OUT);
            if (r.end == null) r.endStation = "";
            rentals.add(r);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/images/")) {
                serveImage(ex, path.substring("/images/".length()));
                return;
            }
            if (!path.startsWith("/api/")) {
                sendJson(ex, 404, error("No such route."));
                return;
            }
            byte[] raw = ex.getRequestBody().readAllBytes();
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"api\"");
                sendJson(ex, 401, error("Wrong or missing credentials."));
                return;
            }
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            JSONObject body;
            try {
                body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                sendJson(ex, 400, error("The body is not a JSON object."));
                return;
            }
            String route = path.substring("/api".length());
            while (route.length() > 1 && route.endsWith("/")) route = route.substring(0, route.length() - 1);
            JSONObject answer = route(ex.getRequestMethod(), route, body);
            sendJson(ex, answer == null ? 404 : 200, answer == null ? error("No such route.") : answer);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sendJson(ex, 500, error("Internal error: " + e));
            } catch (Exception ignored) {
                // the answer was already (partly) sent
            }
        } finally {
            ex.close();
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        try {
            String creds = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            return creds.equals(username + ":" + password);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void serveImage(HttpExchange ex, String rel) throws Exception {
        if (!rel.isEmpty() && !rel.contains("..") && !rel.contains("\\") && !rel.startsWith("/")) {
            for (Path base : new Path[] {uploadDir, imagesDir}) {
                Path f = base.resolve(rel).normalize();
                if (f.startsWith(base) && Files.isRegularFile(f)) {
                    String n = rel.toLowerCase();
                    String type = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                            : n.endsWith(".gif") ? "image/gif" : "application/octet-stream";
                    send(ex, 200, type, Files.readAllBytes(f));
                    return;
                }
            }
        }
        sendJson(ex, 404, error("No such image."));
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject o) throws IOException {
        send(ex, status, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject route(String method, String r, JSONObject b) throws Exception {
        String[] s = r.substring(1).split("/");
        if (method.equals("GET")) {
            if (s.length == 2 && s[0].equals("driver")) return getDriver(s[1]);
            if (s.length == 3 && r.startsWith("/reservations/cancel_reservation/")) return cancelReservation(s[2]);
            if (s.length == 4 && r.startsWith("/reservations/get_all_reservations/")) return allReservations(s[2], s[3]);
            return null;
        }
        if (!method.equals("POST")) return null;
        switch (r) {
            case "/driver/add": return addDriver(b);
            case "/driver/login": return login(b);
            case "/locker/pin/get": return pin(b, false);
            case "/locker/pin/reset": return pin(b, true);
            case "/geofence": return geofence();
            case "/station/info/get_station_info": return stationInfo(b);
            case "/rental": return rentals(b);
            case "/reservations/get_available_vehicles": return availableVehicles(b);
            case "/reservations/reserve_vehicle": return reserve(b);
            case "/reservations/get_reservations_info": return reservationsInfo(b);
            default: break;
        }
        if (s.length == 3 && s[0].equals("driver")) {
            switch (s[2]) {
                case "verify_mobile": return verifyMobile(s[1], b);
                case "edit": return editDriver(s[1], b);
                case "edit_licence": return editLicence(s[1], b);
                default: break;
            }
        }
        return null;
    }

    // ---- drivers ----

    private JSONObject driverAnswer(JSONObject d) throws JSONException {
        JSONObject out = new JSONObject();
        if (d == null) {
            out.put("id", "0");
        } else {
            for (String f : DRIVER_FIELDS) out.put(f, d.optString(f, ""));
        }
        return obj("count", d == null ? "0" : "1", "drivers", new JSONArray().put(out));
    }

    private JSONObject driverFailure(String sentence) throws JSONException {
        JSONObject o = driverAnswer(null);
        o.put("error", sentence);
        return o;
    }

    private JSONObject findByEmail(String email) {
        for (JSONObject d : drivers.values()) if (d.optString("email").trim().equalsIgnoreCase(email.trim())) return d;
        return null;
    }

    private String fourDigits() {
        return String.valueOf(1000 + random.nextInt(9000));
    }

    private void sendCode(JSONObject d) throws JSONException {
        String code = fourDigits();
        smsCodes.put(d.getString("id"), code);
        System.out.println("SMS to " + d.optString("mobile") + ": code " + code);
    }

    private JSONObject addDriver(JSONObject b) throws JSONException {
        String email = str(b, "email");
        if (email.isEmpty() || b.optString("password", "").trim().isEmpty()) {
            return driverFailure("An e-mail address and a password are needed.");
        }
        if (findByEmail(email) != null) return driverFailure("This e-mail address is already registered.");
        long max = 0;
        for (String k : drivers.keySet()) max = Math.max(max, toLong(k));
        JSONObject d = new JSONObject();
        d.put("id", String.valueOf(max + 1));
        for (String f : new String[] {"first_name", "last_name", "mobile_main", "mobile_prefix", "mobile_name_code"}) {
            d.put(f, str(b, f));
        }
        d.put("email", email);
        d.put("password", b.optString("password", ""));
        d.put("mobile", str(b, "mobile_prefix") + str(b, "mobile_main"));
        d.put("mobile_verified", "0");
        d.put("pin", fourDigits());
        d.put("licence_verified", "0");
        d.put("avatar", "avatar.png");
        d.put("licence_images", "[]");
        d.put("balance", num(str(b, "balance")));
        d.put("disability", "0");
        drivers.put(d.getString("id"), d);
        sendCode(d);
        return driverAnswer(d);
    }

    private JSONObject login(JSONObject b) throws JSONException {
        JSONObject d = findByEmail(str(b, "email"));
        if (d == null || !d.optString("password").equals(b.optString("password", ""))) {
            return driverFailure("Wrong e-mail address or password.");
        }
        return driverAnswer(d);
    }

    private JSONObject getDriver(String id) throws JSONException {
        return driverAnswer(drivers.get(id(id)));
    }

    private JSONObject verifyMobile(String id, JSONObject b) throws JSONException {
        JSONObject d = drivers.get(id(id));
        String code = str(b, "code");
        if (d == null || code.isEmpty() || !code.equals(smsCodes.get(d.getString("id")))) {
            return driverFailure("The code is not right.");
        }
        d.put("mobile_verified", "1");
        return driverAnswer(d);
    }

    private JSONObject editDriver(String id, JSONObject b) throws Exception {
        JSONObject d = drivers.get(id(id));
        if (d == null) return driverFailure("No such driver.");
        String email = str(b, "email");
        JSONObject other = email.isEmpty() ? null : findByEmail(email);
        if (other != null && other != d) return driverFailure("This e-mail address is already registered.");
        if (!email.isEmpty()) d.put("email", email);
        for (String f : new String[] {"first_name", "last_name", "mobile_main", "mobile_prefix", "mobile_name_code"}) {
            if (b.has(f)) d.put(f, str(b, f));
        }
        String pw = b.optString("password", "");
        if (!pw.trim().isEmpty()) d.put("password", pw);
        String mobile = d.optString("mobile_prefix") + d.optString("mobile_main");
        if (!mobile.equals(d.optString("mobile"))) {
            d.put("mobile", mobile);
            d.put("mobile_verified", "0");
            sendCode(d);
        }
        String avatar = b.optString("avatar", "").trim();
        if (!avatar.isEmpty() && !avatar.equals("null")) {
            String name = "avatars/driver" + d.getString("id") + "_" + (nextUpload++) + ".jpg";
            if (save(name, avatar)) d.put("avatar", name);
        }
        return driverAnswer(d);
    }

    private JSONObject editLicence(String id, JSONObject b) throws Exception {
        JSONObject d = drivers.get(id(id));
        if (d == null) return driverFailure("No such driver.");
        String[] slots = {"", "", "", ""};
        try {
            JSONArray old = new JSONArray(d.optString("licence_images", "[]"));
            for (int i = 0; i < old.length() && i < 4; i++) slots[i] = old.optString(i, "");
        } catch (JSONException e) {
            // keep empty slots
        }
        int saved = 0;
        for (int k = 1; k <= 4; k++) {
            String data = b.optString("licence" + k, "").trim();
            if (data.isEmpty() || data.equals("null")) continue;
            String name = "driver" + d.getString("id") + "_licence" + k + "_" + (nextUpload++) + ".jpg";
            if (save("drivers/licences/" + name, data)) {
                slots[k - 1] = name;
                saved++;
            }
        }
        if (saved == 0) {
            JSONObject o = driverAnswer(d);
            o.put("count", "0");
            o.put("error", "No licence image was sent.");
            return o;
        }
        JSONArray list = new JSONArray();
        for (String slot : slots) list.put(slot);
        d.put("licence_images", list.toString());
        d.put("licence_verified", "2");
        return driverAnswer(d);
    }

    /** Decodes base64 (line breaks and a data: prefix allowed) into an upload file; false if it's empty or bad. */
    private boolean save(String rel, String b64) throws IOException {
        int comma = b64.indexOf(',');
        if (b64.startsWith("data:") && comma > 0) b64 = b64.substring(comma + 1);
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (bytes.length == 0) return false;
        Path f = uploadDir.resolve(rel);
        Files.createDirectories(f.getParent());
        Files.write(f, bytes);
        return true;
    }

    private JSONObject pin(JSONObject b, boolean reset) throws JSONException {
        JSONObject d = drivers.get(id(str(b, "driver_id")));
        if (d == null) return obj("count", "0", "error", "No such driver.");
        if (reset) {
            String old = d.optString("pin"), pin;
            do {
                pin = fourDigits();
            } while (pin.equals(old));
            d.put("pin", pin);
        }
        return obj("count", "1", "pin", obj("pin", d.getString("pin")));
    }

    // ---- stations and rentals ----

    private JSONObject geofence() throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject s : stations.values()) {
            JSONArray poly = s.getJSONArray("polygon");
            for (int i = 0; i < poly.length(); i++) {
                rows.put(obj("station_id", s.getString("id"), "lat", poly.getJSONArray(i).getString(0),
                        "lng", poly.getJSONArray(i).getString(1)));
            }
        }
        return obj("count", String.valueOf(rows.length()), "geofences", rows);
    }

    private JSONObject stationInfo(JSONObject b) throws JSONException {
        LocalDateTime now = LocalDateTime.now();
        JSONObject list = new JSONObject();
        for (JSONObject s : stations.values()) {
            int free = 0;
            for (JSONObject v : vehicles.values()) {
                if (v.getString("station_id").equals(s.getString("id")) && isFree(v.getString("vehicle_id"), now, now.plusNanos(1), now)) {
                    free++;
                }
            }
            list.put(s.getString("id"), obj("station_id", s.getString("id"), "station_label", s.getString("label"),
                    "available_vehicles", String.valueOf(free), "lat", s.getString("lat"), "lng", s.getString("lng")));
        }
        JSONObject out = obj("count", String.valueOf(stations.size()), "stations", list, "returnClosest", "0");
        Double lat = dbl(str(b, "lat")), lng = dbl(str(b, "lng"));
        if (lat != null && lng != null && lat != 0 && lng != 0) {
            JSONObject best = null;
            double bestDist = Double.MAX_VALUE;
            for (JSONObject s : stations.values()) {
                double dy = Double.parseDouble(s.getString("lat")) - lat;
                double dx = (Double.parseDouble(s.getString("lng")) - lng) * Math.cos(Math.toRadians(lat));
                if (dx * dx + dy * dy < bestDist) {
                    bestDist = dx * dx + dy * dy;
                    best = s;
                }
            }
            if (best != null) {
                out.put("returnClosest", "1");
                out.put("closest", obj("station_id", best.getString("id"), "station_lat", best.getString("lat"),
                        "station_lng", best.getString("lng")));
            }
        }
        return out;
    }

    private JSONObject rentals(JSONObject b) throws JSONException {
        String driver = id(str(b, "driver_id"));
        String endStation = str(b, "end_station_id");
        LocalDateTime now = LocalDateTime.now();
        List<Rental> found = new ArrayList<>();
        for (Rental r : rentals) {
            if (!r.driverId.equals(driver)) continue;
            if (endStation.equals("null") && r.end != null) continue;
            found.add(r);
        }
        found.sort(Comparator.comparing((Rental r) -> r.start).reversed());
        JSONArray list = new JSONArray();
        for (Rental r : found) {
            JSONObject v = vehicles.get(r.vehicleId);
            long minutes = Math.max(0, ChronoUnit.MINUTES.between(r.start, r.end == null ? now : r.end));
            list.put(obj("id", r.id, "driver_id", r.driverId, "vehicle_id", r.vehicleId,
                    "start_date", OUT.format(r.start), "end_date", r.end == null ? "-" : OUT.format(r.end),
                    "start_station_name", stationLabel(r.startStation),
                    "end_station_name", r.end == null ? "-" : stationLabel(r.endStation),
                    "duration", String.valueOf(minutes), "cost", String.valueOf(Math.round(minutes * centsPerMinute(v))),
                    "vehicle_type_image_url", v == null ? "-" : v.optString("type_image"),
                    "vehicle_label", v == null ? "-" : v.optString("label"), "km", r.km));
        }
        return obj("count", String.valueOf(list.length()), "rentals", list);
    }

    private String stationLabel(String id) {
        JSONObject s = stations.get(id);
        return s == null ? "-" : s.optString("label");
    }

    /** The first number in a cost text such as "0.25€/min", in cents. */
    static double centsPerMinute(JSONObject v) {
        Matcher m = Pattern.compile("\\d+(?:[.,]\\d+)?").matcher(v == null ? "" : v.optString("cost"));
        return m.find() ? Double.parseDouble(m.group().replace(',', '.')) * 100 : 0;
    }

    // ---- reservations ----

    private static boolean active(Reservation r, LocalDateTime now) {
        return !r.cancelled && r.end.isAfter(now);
    }

    private boolean isFree(String vehicleId, LocalDateTime from, LocalDateTime to, LocalDateTime now) {
        for (Reservation r : reservations.values()) {
            if (r.vehicleId.equals(vehicleId) && active(r, now) && r.start.isBefore(to) && from.isBefore(r.end)) return false;
        }
        return true;
    }

    private JSONObject vehicleJson(JSONObject v) throws JSONException {
        return obj("vehicle_id", v.getString("vehicle_id"), "vehicle_label", v.getString("label"),
                "vehicle_type_image_url", v.getString("type_image"), "vehicle_type_text", v.getString("type_text"),
                "vehicle_cost", v.getString("cost"), "vehicle_battery", v.getString("battery"),
                "vehicle_fuel", v.getString("fuel"), "station_id", v.getString("station_id"));
    }

    private JSONObject reservationJson(Reservation r) throws JSONException {
        JSONObject v = vehicles.get(r.vehicleId);
        return obj("id", r.id, "driver_id", r.driverId, "vehicle_id", r.vehicleId, "vehicle_label", v.getString("label"),
                "start_date", OUT.format(r.start), "end_date", OUT.format(r.end),
                "vehicle_type_image_url", v.getString("type_image"), "vehicle_type_text", v.getString("type_text"),
                "station_id", v.getString("station_id"));
    }

    private JSONObject availableVehicles(JSONObject b) throws JSONException {
        String station = id(str(b, "station_id"));
        LocalDateTime start = when(str(b, "start_date"), str(b, "start_time"));
        LocalDateTime end = when(str(b, "end_date"), str(b, "end_time"));
        JSONArray list = new JSONArray();
        if (start == null || end == null || !end.isAfter(start)) {
            return obj("count", "0", "vehicles", list, "error", "The period is not valid.");
        }
        LocalDateTime now = LocalDateTime.now();
        for (JSONObject v : vehicles.values()) {
            if (v.getString("station_id").equals(station) && isFree(v.getString("vehicle_id"), start, end, now)) {
                list.put(vehicleJson(v));
            }
        }
        return obj("count", String.valueOf(list.length()), "vehicles", list);
    }

    private JSONObject reserve(JSONObject b) throws JSONException {
        String driver = id(str(b, "driver_id")), vehicle = id(str(b, "vehicle_id"));
        LocalDateTime start = when(str(b, "start_date"), str(b, "start_time"));
        LocalDateTime end = when(str(b, "end_date"), str(b, "end_time"));
        String error = null;
        if (!drivers.containsKey(driver)) {
            error = "This driver is not known.";
        } else if (!vehicles.containsKey(vehicle)) {
            error = "This vehicle does not exist.";
        } else if (start == null || end == null) {
            error = "The date or time of the reservation is not valid.";
        } else if (!end.isAfter(start)) {
            error = "The reservation must end after it starts.";
        } else if (!isFree(vehicle, start, end, LocalDateTime.now())) {
            error = "This vehicle is already reserved for that period.";
        }
        if (error != null) return obj("count", "0", "error", error);
        Reservation r = new Reservation();
        r.id = String.valueOf(nextReservation++);
        r.driverId = driver;
        r.vehicleId = vehicle;
        r.start = start;
        r.end = end;
        reservations.put(r.id, r);
        return obj("count", "1", "id", r.id);
    }

    private List<Reservation> activeOf(String driver, String station) throws JSONException {
        LocalDateTime now = LocalDateTime.now();
        List<Reservation> found = new ArrayList<>();
        for (Reservation r : reservations.values()) {
            if (r.driverId.equals(driver) && active(r, now)
                    && (station == null || vehicles.get(r.vehicleId).getString("station_id").equals(station))) {
                found.add(r);
            }
        }
        found.sort(Comparator.comparing((Reservation r) -> r.start));
        return found;
    }

    private JSONObject reservationList(List<Reservation> found) throws JSONException {
        JSONArray list = new JSONArray();
        for (Reservation r : found) list.put(reservationJson(r));
        return obj("count", String.valueOf(list.length()), "reservations", list);
    }

    private JSONObject reservationsInfo(JSONObject b) throws JSONException {
        return reservationList(activeOf(id(str(b, "driver_id")), null));
    }

    private JSONObject cancelReservation(String id) throws JSONException {
        Reservation r = reservations.get(id(id));
        if (r == null || !active(r, LocalDateTime.now())) return obj("count", "0", "error", "No active reservation with this id.");
        r.cancelled = true;
        return obj("count", "1", "id", r.id);
    }

    private JSONObject allReservations(String station, String driver) throws JSONException {
        List<Reservation> found = activeOf(id(driver), id(station));
        JSONObject out = reservationList(found);
        Map<String, List<Reservation>> byDay = new LinkedHashMap<>();
        for (Reservation r : found) byDay.computeIfAbsent(r.start.toLocalDate().toString(), k -> new ArrayList<>()).add(r);
        JSONObject days = new JSONObject();
        for (Map.Entry<String, List<Reservation>> e : byDay.entrySet()) days.put(e.getKey(), reservationList(e.getValue()));
        days.put("no-reservations", obj("count", "0", "reservations", new JSONArray()));
        out.put("date_reservations", days);
        return out;
    }

    // ---- helpers ----

    static JSONObject obj(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    static JSONObject error(String sentence) {
        try {
            return obj("count", "0", "error", sentence);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String str(JSONObject o, String key) {
        return o.optString(key, "").trim();
    }

    /** An id as sent: "7", 7 or 7.0 all give "7". */
    static String id(String s) {
        s = s == null ? "" : s.trim();
        return s.matches("-?\\d+\\.0*") ? s.substring(0, s.indexOf('.')) : s;
    }

    static long toLong(String s) {
        try {
            return Long.parseLong(id(s));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Double dbl(String s) {
        try {
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A number as a plain numeric string ("12", "12.5"); "0" when it is not a number. */
    static String num(String s) {
        Double d = dbl(s);
        if (d == null || d.isNaN() || d.isInfinite()) return "0";
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf(d.longValue()) : String.valueOf(d);
    }

    /** A date (dd-MM-yyyy) and a time (HH:mm), or null. */
    static LocalDateTime when(String date, String time) {
        try {
            return LocalDateTime.parse(date + " " + time, IN);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void deleteUploads() {
        try (var walk = Files.walk(uploadDir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            // nothing to clean
        }
    }
}

// Local replacement for the Ixsanex vendor server (the SDK's API and its login page), on
// 127.0.0.1 only: it keeps the clients, accounts and data the run gives it, issues login codes
// and access tokens, stores what the SDK uploads and answers each call from what it holds.
package com.dradano.start;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * POST /ext/{action} takes the SDK's GeneralRequest and answers a GeneralResponse
 * ({"status": {"code": 0, "message": "OK"}, …}); a bad client or token gets HTTP 401 with status
 * 401, a missing or reversed date range HTTP 400 with status 400, an unknown action 404.
 * GET /ExternalLogin?clientID=&locale= is the login page; POSTing its form (username, password,
 * or cancel) answers 302 to /ExternalLogin/result?code=&message=&success=&title=.
 */
public class IxsanexServer {
    /**
     * One Gson instance converts the config, request bodies and responses.
     */
    private static final Gson gson = new Gson();

    /** An account: its password, devices and the data it holds (by date, "yyyy-MM-dd"). */
    static class Account {
        /**
         * Empty when the spec has none; the login form's password must equal it exactly.
         */
        String password;
        /**
         * Returned unchanged by getDevices; a spec's trackers or scales array replaces the empty
         * default whole.
         */
        JsonArray trackers = new JsonArray();
        JsonArray scales = new JsonArray();
        /**
         * Keyed by the "yyyy-MM-dd" date, so string order is date order and subMap gives an
         * inclusive range in date order; a later entry for the same date replaces the earlier one.
         */
        final TreeMap<String, JsonObject> activities = new TreeMap<>();
        /**
         * Kept in insertion order; entries with the same dateTime are merged only when weights are
         * uploaded.
         */
        final List<JsonObject> weights = new ArrayList<>();
        final TreeMap<String, JsonObject> sleep = new TreeMap<>();
        final List<JsonObject> workouts = new ArrayList<>();
        /**
         * Per date, the {"hr", "timeStamp": "HH:mm"} samples that addAccount builds, one per
         * minute.
         */
        final TreeMap<String, JsonArray> heartRates = new TreeMap<>();
    }

    private final HttpServer server;
    /**
     * Client ID to its JSON object, holding "secret" and "developerSettings".
     */
    private final Map<String, JsonObject> clients = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /**
     * "clientID|code" to username; a login adds an entry and getAccessToken removes it, so each
     * code can be exchanged only once.
     */
    private final Map<String, String> codes = new LinkedHashMap<>();
    /**
     * Access token to username; the account is looked up by name on each call, so a token keeps
     * working after addAccount replaces that account.
     */
    private final Map<String, String> tokens = new LinkedHashMap<>();
    /** Each API call received: action and request body. */
    public final List<String[]> requests = new ArrayList<>();

    /**
     * config: {"clients": {id: {"secret", "developerSettings"}}, "accounts": {username: {"password",
     * "trackers", "scales", "activities", "weights", "sleep", "workouts", "heartRates"}}}. A
     * heartRates entry is {"date", "from": "HH:mm", "hr": [one value a minute, null for none]}.
     */
    public IxsanexServer(Object config) throws IOException {
        // The config may be any object Gson can serialize, but it must become a JSON object.
        JsonObject root = gson.toJsonTree(config).getAsJsonObject();
        if (root.has("clients")) {
            for (Map.Entry<String, JsonElement> client : root.getAsJsonObject("clients").entrySet()) {
                clients.put(client.getKey(), client.getValue().getAsJsonObject());
            }
        }
        if (root.has("accounts")) {
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("accounts").entrySet()) {
                addAccount(entry.getKey(), entry.getValue().getAsJsonObject());
            }
        }
        // Port 0 lets the system pick a free port, which url() reads back; the server listens on
        // the loopback address only.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ext/", exchange -> {
            // The action is the rest of the path: /ext/getDevices gives "getDevices".
            String action = exchange.getRequestURI().getPath().substring("/ext/".length());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Each call is recorded before its body is parsed or answered, under the same lock as
            // the public methods that change state.
            synchronized (this) {
                requests.add(new String[]{action, body});
            }
            // An empty body becomes an empty object, which then fails the client or token check
            // with 401.
            JsonObject request = body.isEmpty() ? new JsonObject() : gson.fromJson(body, JsonObject.class);
            JsonObject response = new JsonObject();
            int http;
            // answer runs under the server's lock, so addAccount or setClient from another thread
            // cannot change the data in the middle of a call.
            synchronized (this) {
                http = answer(action, request, response);
            }
            JsonObject status = new JsonObject();
            // The JSON status repeats the HTTP status except for success: 200 gives code 0, while
            // 401 gives code 401.
            status.addProperty("code", http == 200 ? 0 : http);
            // answer leaves any message as a top-level field; it is moved into status here, and
            // "OK" is used when there is none.
            status.addProperty("message", response.has("message") ? response.remove("message").getAsString() : "OK");
            response.add("status", status);
            send(exchange, http, "application/json", gson.toJson(response));
        });
        server.createContext("/ExternalLogin", this::login);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds or replaces an account. */
    public synchronized void addAccount(String username, JsonObject spec) {
        Account account = new Account();
        account.password = spec.has("password") ? spec.get("password").getAsString() : "";
        if (spec.has("trackers")) account.trackers = spec.getAsJsonArray("trackers");
        if (spec.has("scales")) account.scales = spec.getAsJsonArray("scales");
        for (JsonElement e : array(spec, "activities")) account.activities.put(e.getAsJsonObject().get("date").getAsString(), e.getAsJsonObject());
        for (JsonElement e : array(spec, "weights")) account.weights.add(e.getAsJsonObject());
        for (JsonElement e : array(spec, "sleep")) account.sleep.put(e.getAsJsonObject().get("date").getAsString(), e.getAsJsonObject());
        for (JsonElement e : array(spec, "workouts")) account.workouts.add(e.getAsJsonObject());
        for (JsonElement e : array(spec, "heartRates")) {
            JsonObject day = e.getAsJsonObject();
            // "from" is "HH:mm"; "06:30" gives minute 390.
            String[] from = day.get("from").getAsString().split(":");
            int minute = Integer.parseInt(from[0]) * 60 + Integer.parseInt(from[1]);
            // Several entries for one date add to the same array instead of replacing it.
            JsonArray samples = account.heartRates.computeIfAbsent(day.get("date").getAsString(), d -> new JsonArray());
            // Each value becomes one sample a minute apart: from "06:30", the first is stamped
            // "06:30" and the second "06:31"; a null value is kept as a JSON null.
            for (JsonElement hr : day.getAsJsonArray("hr")) {
                JsonObject sample = new JsonObject();
                sample.add("hr", hr);
                sample.addProperty("timeStamp", String.format("%02d:%02d", minute / 60, minute % 60));
                samples.add(sample);
                minute++;
            }
        }
        // Adding an existing username replaces the whole account, data included.
        accounts.put(username, account);
    }

    /** Replaces a client's developer settings (or adds the client). */
    public synchronized void setClient(String clientId, JsonObject client) {
        clients.put(clientId, client);
    }

    private static JsonArray array(JsonObject object, String name) {
        // A missing array counts as empty, so the loops above and below simply do nothing.
        return object.has(name) ? object.getAsJsonArray(name) : new JsonArray();
    }

    /** Fills response and gives the HTTP status (200 for status code 0). */
    private int answer(String action, JsonObject request, JsonObject response) {
        // These two actions are checked with the client ID and secret; every other action needs an
        // access token instead.
        if (action.equals("getDeveloperSettings") || action.equals("getAccessToken")) {
            JsonObject application = request.has("application") ? request.getAsJsonObject("application") : new JsonObject();
            JsonObject client = clients.get(text(application, "clientID"));
            if (client == null || !text(client, "secret").equals(text(application, "clientSecret"))) {
                response.addProperty("message", "Invalid client");
                return 401;
            }
            if (action.equals("getDeveloperSettings")) {
                response.add("developerSettings", client.get("developerSettings"));
                return 200;
            }
            // The login code comes back in externalUserSession.userId; it must be paired with the
            // same clientID that the login form sent.
            String code = request.has("externalUserSession") ? text(request.getAsJsonObject("externalUserSession"), "userId") : "";
            // remove makes the code single-use: a second exchange of the same code gets 401.
            String username = codes.remove(text(application, "clientID") + "|" + code);
            if (username == null) {
                response.addProperty("message", "Invalid login code");
                return 401;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, username);
            response.addProperty("accessToken", token);
            return 200;
        }
        // A missing or unknown token gives "" or no username and ends in 401.
        String username = tokens.get(text(request, "accessToken"));
        Account account = username == null ? null : accounts.get(username);
        if (account == null) {
            response.addProperty("message", "Invalid access token");
            return 401;
        }
        switch (action) {
            case "isAuthorized":
                return 200;
            case "externalLogout":
                tokens.remove(text(request, "accessToken"));
                return 200;
            case "getDevices": {
                // "Scale" lists only scales and "Tracker" only trackers; any other value, or none,
                // lists both.
                String type = text(request, "deviceType");
                JsonArray devices = new JsonArray();
                if (!type.equals("Scale")) devices.addAll(account.trackers);
                if (!type.equals("Tracker")) devices.addAll(account.scales);
                response.add("ixsanexDevices", devices);
                return 200;
            }
            default:
                break;
        }
        String start = text(request, "startDate");
        String end = text(request, "endDate");
        // Both dates must match the yyyy-MM-dd pattern; string comparison serves as date order,
        // and equal dates ask for one day.
        if (!start.matches("\\d{4}-\\d\\d-\\d\\d") || !end.matches("\\d{4}-\\d\\d-\\d\\d") || start.compareTo(end) > 0) {
            response.addProperty("message", "Invalid date range");
            return 400;
        }
        switch (action) {
            // Uploads replace stored days of the same date, then the case falls through to answer
            // the range with the new data included.
            case "updateActivityHistory":
                for (JsonElement e : array(request, "fitnessDataSyncs")) {
                    account.activities.put(text(e.getAsJsonObject(), "date"), e.getAsJsonObject());
                }
                // fall through: answers the stored history in the range
            case "getActivityHistory":
                response.add("fitnessDataSyncs", gson.toJsonTree(new ArrayList<>(account.activities.subMap(start, true, end, true).values())));
                return 200;
            case "updateWeightHistory":
                // An upload's "date" becomes the stored "dateTime", and only the six listed keys
                // are copied; Gson stores a missing key as JSON null.
                for (JsonElement e : array(request, "physicalHistories")) {
                    JsonObject upload = e.getAsJsonObject();
                    JsonObject weight = new JsonObject();
                    weight.addProperty("dateTime", text(upload, "date"));
                    for (String key : new String[]{"weight", "metabolism", "bodyFat", "bodyWater", "boneMass", "muscleMass"}) {
                        weight.add(key, upload.get(key));
                    }
                    // Any stored weight with the same dateTime is removed before the new one is
                    // appended, so there is at most one per dateTime, kept in upload order.
                    account.weights.removeIf(w -> text(w, "dateTime").equals(text(weight, "dateTime")));
                    account.weights.add(weight);
                }
                // fall through
            case "getWeightHistory": {
                JsonArray list = new JsonArray();
                for (JsonObject weight : account.weights) {
                    // Weights are filtered by the date part of dateTime and copied, so later
                    // changes to the response leave the stored ones alone.
                    if (inRange(text(weight, "dateTime"), start, end)) list.add(weight.deepCopy());
                }
                response.add("physicalHistories", list);
                return 200;
            }
            case "getSleepDuration":
                response.add("sleepDataSyncs", gson.toJsonTree(new ArrayList<>(account.sleep.subMap(start, true, end, true).values())));
                return 200;
            case "getHeartRateData": {
                JsonArray list = new JsonArray();
                for (Map.Entry<String, JsonArray> day : account.heartRates.subMap(start, true, end, true).entrySet()) {
                    JsonObject data = new JsonObject();
                    data.addProperty("date", day.getKey());
                    data.add("heartRate", day.getValue());
                    list.add(data);
                }
                response.add("externalHeartRateDatas", list);
                return 200;
            }
            case "getAllDayHRData": {
                // per day: the lowest, mean and highest of the day's samples
                JsonArray list = new JsonArray();
                for (Map.Entry<String, JsonArray> day : account.heartRates.subMap(start, true, end, true).entrySet()) {
                    // The whole day is minutes 0 to 1440; a day whose samples are all null is left
                    // out.
                    int[] stats = stats(day.getValue(), 0, 24 * 60);
                    if (stats == null) continue;
                    JsonObject data = new JsonObject();
                    data.addProperty("date", day.getKey());
                    data.addProperty("restingHeartRate", stats[0]);
                    data.addProperty("averageHeartRate", stats[1]);
                    data.addProperty("maxHeartRate", stats[2]);
                    list.add(data);
                }
                response.add("allDayHRDatas", list);
                return 200;
            }
            case "getWorkouts": {
                // each workout in the range with the mean and highest heart rate during it
                JsonArray list = new JsonArray();
                for (JsonObject workout : account.workouts) {
                    String begin = text(workout, "startTime");
                    if (!inRange(begin, start, end)) continue;
                    JsonObject data = workout.deepCopy();
                    // Samples come from the date of startTime, limited to the minutes between the
                    // start and end time of day; characters 11 onward are read as "HH:mm", and any
                    // seconds are ignored.
                    int[] stats = stats(account.heartRates.getOrDefault(begin.substring(0, 10), new JsonArray()),
                            minute(begin.substring(11)), minute(text(workout, "endTime").substring(11)));
                    // A workout with no samples in its window is still listed, without the
                    // heart-rate fields.
                    if (stats != null) {
                        data.addProperty("averageHeartRate", stats[1]);
                        data.addProperty("maxHeartRate", stats[2]);
                    }
                    list.add(data);
                }
                response.add("workoutHeartRates", list);
                return 200;
            }
            default:
                // Unknown actions get here only after the token and date checks pass, so an
                // unknown action with a bad token gets 401 instead.
                response.addProperty("message", "Unknown action " + action);
                return 404;
        }
    }

    private static boolean inRange(String dateTime, String start, String end) {
        // Only the first 10 characters, the date, are compared; a shorter value is compared whole.
        String date = dateTime.length() >= 10 ? dateTime.substring(0, 10) : dateTime;
        return date.compareTo(start) >= 0 && date.compareTo(end) <= 0;
    }

    private static int minute(String hhmm) {
        String[] parts = hhmm.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /** Lowest, mean and highest heart rate of the samples in [from, to) minutes; null if none. */
    private static int[] stats(JsonArray samples, int from, int to) {
        // Worked case: samples 60, null and 80 inside the window give min 60, mean round(140 / 2)
        // = 70 and max 80; a mean of 61.5 rounds to 62.
        int min = Integer.MAX_VALUE, max = 0, sum = 0, count = 0;
        for (JsonElement e : samples) {
            JsonObject sample = e.getAsJsonObject();
            int at = minute(text(sample, "timeStamp"));
            // Null samples and samples outside [from, to) are skipped.
            if (sample.get("hr").isJsonNull() || at < from || at >= to) continue;
            int hr = sample.get("hr").getAsInt();
            min = Math.min(min, hr);
            max = Math.max(max, hr);
            sum += hr;
            count++;
        }
        return count == 0 ? null : new int[]{min, Math.round((float) sum / count), max};
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** The login page (GET) and its form (POST: clientID, username, password or cancel). */
    private void login(HttpExchange exchange) throws IOException {
        // The raw query is decoded by form, so a missing query gives an empty map.
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        // Only GET serves the page; any other method is handled as a form post.
        if (exchange.getRequestMethod().equals("GET")) {
            String client = query.getOrDefault("clientID", "");
            // An unknown client still gets the form, with a notice; the client ID is echoed into a
            // hidden field so the post carries it.
            String page = "<html><head><title>Ixsanex login</title></head><body>"
                    + (clients.containsKey(client) ? "" : "<p>Unknown application</p>")
                    + "<form method=\"post\" action=\"/ExternalLogin\"><input type=\"hidden\" name=\"clientID\" value=\"" + client + "\">"
                    + "<input name=\"username\"><input name=\"password\" type=\"password\">"
                    + "<button name=\"login\">Log in</button><button name=\"cancel\">Cancel</button></form></body></html>";
            send(exchange, 200, "text/html", page);
            return;
        }
        Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String code;
        String message;
        boolean success = false;
        String title;
        synchronized (this) {
            Account account = accounts.get(fields.getOrDefault("username", ""));
            // Cancel is checked first, so it wins over an unknown client or bad credentials; only
            // the pressed button's name is sent with the form.
            if (fields.containsKey("cancel")) {
                code = "999";
                message = "Login cancelled";
                title = "Cancelled";
            } else if (!clients.containsKey(fields.getOrDefault("clientID", ""))) {
                code = "401";
                message = "Unknown application";
                title = "Login failed";
            } else if (account == null || !account.password.equals(fields.get("password"))) {
                code = "401";
                message = "Wrong username or password";
                title = "Login failed";
            } else {
                // A UUID without its dashes, 32 hex digits, used as the one-time login code.
                code = UUID.randomUUID().toString().replace("-", "");
                // Stored under the same "clientID|code" key that getAccessToken builds.
                codes.put(fields.get("clientID") + "|" + code, fields.get("username"));
                message = "Login successful";
                success = true;
                title = "Welcome";
            }
        }
        // An absolute Location on this server with each value URL-encoded; success is the literal
        // true or false.
        exchange.getResponseHeaders().add("Location", url() + "/ExternalLogin/result?code=" + enc(code) + "&message="
                + enc(message) + "&success=" + success + "&title=" + enc(title));
        send(exchange, 302, "text/plain", "");
    }

    private static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return fields;
        for (String pair : text.split("&")) {
            // A field without "=" maps to ""; when a name repeats, the later value wins.
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        // -1 tells HttpServer there is no body, so the exchange is closed here instead of by
        // closing a body stream.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } else {
            exchange.close();
        }
    }
}

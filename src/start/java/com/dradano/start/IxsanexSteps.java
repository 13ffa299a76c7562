// Part of the start command: the Ixsanex steps ({"ixsanex": …}): the local vendor server, the
// simulated band and scale, the browser's part in the login web view, and the vendor SDK's own
// public calls on IxsanexManager.
package com.dradano.start;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixsanex.sdk.IxsanexManager;
import com.ixsanex.sdk.ble.BandManager;
import com.ixsanex.sdk.callback.ActivityHistoryCallback;
import com.ixsanex.sdk.callback.AllDayHeartRateCallback;
import com.ixsanex.sdk.callback.CheckAuthorizeCallback;
import com.ixsanex.sdk.callback.DataCallback;
import com.ixsanex.sdk.callback.DeviceCallback;
import com.ixsanex.sdk.callback.LogoutCallback;
import com.ixsanex.sdk.callback.SleepDurationHistoryCallback;
import com.ixsanex.sdk.callback.WeightHistoryCallback;
import com.ixsanex.sdk.callback.WorkoutCallback;
import com.ixsanex.sdk.internalmodel.ActivityBandData;
import com.ixsanex.sdk.internalmodel.UserWeightData;
import com.ixsanex.sdk.model.ErrorInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the scripted vendor steps, one map at a time. run rewrites dates, then dispatches on the
 * "ixsanex" key to the local server, the device registry, the login browser or sdkCall. The server
 * field carries state between steps, so a "server" step must come before any "settings" step. The
 * static helpers are usable without an instance.
 */
public class IxsanexSteps {
    /**
     * Shared by band and sdkCall: it turns step maps into vendor model objects and callback
     * results into the printed JSON.
     */
    private static final Gson gson = new Gson();
    /**
     * Matches "today", optionally followed by a signed day count in group 1; for "today-3" group 1
     * is "-3", which Integer.parseInt reads as -3.
     */
    private static final Pattern TODAY = Pattern.compile("today([+-]\\d+)?");
    private final Js js;
    private final PrintStream out;
    /**
     * Set by the "server" step and read by later "settings" steps; it is null until then.
     */
    public IxsanexServer server;

    public IxsanexSteps(Js js, PrintStream out) {
        this.js = js;
        this.out = out;
    }

    /** One {"ixsanex": kind, …} step; "today", "today-N" in its strings become Singapore dates. */
    public void run(Map<String, Object> step) throws Exception {
        // Dates are resolved first so every branch, sdkCall's from and to included, sees concrete
        // yyyy-MM-dd text; dates builds a new map and leaves the caller's step as it was.
        step = dates(step);
        String kind = (String) step.get("ixsanex");
        switch (kind) {
            case "server":
                server = new IxsanexServer(step);
                // The system property points the SDK at the local server, and it is set only after
                // the server exists so url() has a value.
                System.setProperty("ixsanex.serverUrl", server.url());
                // the companion app (and its AIDL service) is absent: bindService fails
                shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.ixsanex.ixsanex.RemoteService");
                out.println("ixsanex server: " + server.url());
                break;
            case "settings":
                // "set" is a JSON-like map; toJsonTree turns it into the JsonObject the server
                // takes, and getAsJsonObject throws if "set" is not an object.
                server.setClient((String) step.get("client"), gson.toJsonTree(step.get("set")).getAsJsonObject());
                out.println("ixsanex server: client " + step.get("client") + " settings " + gson.toJson(step.get("set")));
                break;
            case "band":
            case "scale":
                BandManager.Band band = band(step);
                // Registering with the BandManager singleton lets later steps find the device;
                // reset clears the registry between tests.
                BandManager.getInstance().addBand(band);
                // A device without an accountID is printed as a band (device id and day count),
                // and one with an accountID as a scale (user and reading count); the choice rests
                // on accountID, not on the step's kind.
                out.println("ixsanex " + kind + ": " + band.address + " " + (band.accountID == null ? "device id " + band.deviceId + ", " + band.days.size() + " days"
                        : "user " + band.accountID + ", " + band.readings.size() + " readings"));
                break;
            case "login":
                login(step);
                break;
            default:
                // Any other kind is taken as an SDK call name, and sdkCall throws
                // IllegalArgumentException for names it does not know.
                out.println(sdkCall(kind, step));
        }
    }

    /** A simulated band ({"deviceId", "date", "days": [{date, steps, activeTime, calories, distance}]}) or scale. */
    public static BandManager.Band band(Map<String, Object> step) {
        BandManager.Band band = new BandManager.Band();
        band.address = (String) step.get("address");
        // Numbers parsed from JSON arrive as Double, hence the Number cast and the Double default;
        // a missing rssi becomes -60.
        band.rssi = ((Number) step.getOrDefault("rssi", -60.0)).intValue();
        band.deviceId = (String) step.get("deviceId");
        band.accountID = (String) step.get("accountID");
        // The device's own date defaults to today in Singapore; LocalDate.parse throws on text
        // that is not yyyy-MM-dd.
        LocalDate date = LocalDate.parse((String) step.getOrDefault("date", today(0)));
        band.year = date.getYear();
        band.month = date.getMonthValue();
        band.day = date.getDayOfMonth();
        // Each day entry becomes an ActivityBandData with missing counters set to 0; the
        // constructor takes activeTime before steps, so the argument order differs from the
        // JSON's.
        for (Object item : (List<?>) step.getOrDefault("days", new ArrayList<>())) {
            Map<String, Object> day = Js.map(item);
            LocalDate d = LocalDate.parse((String) day.get("date"));
            band.days.add(new ActivityBandData(d.getYear(), d.getMonthValue(), d.getDayOfMonth(), number(day, "activeTime"),
                    number(day, "steps"), number(day, "calories"), number(day, "distance")));
        }
        for (Object item : (List<?>) step.getOrDefault("readings", new ArrayList<>())) {
            // a reading taken minutesAgo minutes ago: the band layer gives its time as epoch ms text
            JsonObject reading = gson.toJsonTree(item).getAsJsonObject();
            // remove both reads minutesAgo and drops it, so Gson does not see it as a
            // UserWeightData field; an absent value means now.
            long minutesAgo = reading.has("minutesAgo") ? reading.remove("minutesAgo").getAsLong() : 0;
            // For example, minutesAgo 90 gives a timestamp 5,400,000 ms before the current time,
            // written as decimal text.
            reading.addProperty("timestamp", String.valueOf(System.currentTimeMillis() - minutesAgo * 60000));
            band.readings.add(gson.fromJson(reading, UserWeightData.class));
        }
        return band;
    }

    private static int number(Map<String, Object> map, String key) {
        // Missing keys count as 0, and fractional JSON numbers are truncated, so 12.7 becomes 12.
        return ((Number) map.getOrDefault(key, 0.0)).intValue();
    }

    /**
     * {"ixsanex": "login", "method": "PPHTrackerManager.setup", "args": […], then "username" and
     * "password", or "cancel": true (the page's cancel), or "close": true (the dialog's close
     * button)}: makes the call, plays the browser for the login dialog it opens, prints what
     * happens and the call's result.
     */
    private void login(Map<String, Object> step) throws Exception {
        // result stays null when no method is given; the step then only plays the browser for a
        // dialog opened by an earlier step.
        Js.Result result = null;
        if (step.containsKey("method")) {
            String[] target = ((String) step.get("method")).split("\\.");
            // "Module.method" is split at the dot. The 300 ms only bounds the wait inside js.call,
            // so a pending promise returns quickly and the browser can act.
            result = js.call(target[0], target[1], (List<Object>) step.getOrDefault("args", new ArrayList<>()), 300);
        }
        // browse runs before the promise is awaited, so the dialog the call opened can be answered
        // first.
        String outcome = browse(step, out);
        out.println(outcome);
        if (result != null) {
            // settled is an effectively final copy the lambda can capture, because result is
            // assigned twice.
            Js.Result settled = result;
            // The default wait is 15000 ms; if the promise has not settled by then, it prints as
            // "pending".
            Js.waitFor(() -> settled.settled, ((Number) step.getOrDefault("timeout", 15000.0)).longValue());
            out.println(step.get("method") + " -> " + result);
        }
    }

    /**
     * The browser's part: waits for the login dialog, loads the page its web view was given,
     * submits the form (or presses the dialog's close button) and hands the page's redirect to
     * the SDK's WebViewClient. Prints each stage; returns what became of the dialog.
     */
    public static String browse(Map<String, Object> step, PrintStream out) throws IOException {
        // The waitFor lambda cannot assign a local variable, so the dialog is handed out through
        // an AtomicReference.
        AtomicReference<Dialog> found = new AtomicReference<>();
        Js.waitFor(() -> {
            // Each pass checks only the latest dialog, and it counts only once it is a showing
            // AlertDialog that holds the web view.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing() && webView(dialog) != null) {
                found.set(dialog);
            }
            return found.get() != null;
        }, 10000);
        Dialog dialog = found.get();
        // After 10 seconds without such a dialog, the step ends here without any HTTP traffic.
        if (dialog == null) {
            return "login dialog: none shown";
        }
        WebView webView = webView(dialog);
        // The shadow reports the URL the SDK asked the web view to load, and HttpURLConnection
        // below fetches that same page in the browser's place.
        String page = shadowOf(webView).getLastLoadedUrl();
        out.println("login dialog: web view loads " + page);
        if (Boolean.TRUE.equals(step.get("close"))) {
            // The close button is found by resource name, so no generated R class from the SDK is
            // needed here.
            TextView close = dialog.findViewById(id(dialog, "closeButton"));
            out.println("login dialog: tap \"" + close.getText() + "\"");
            close.performClick();
        } else {
            HttpURLConnection get = (HttpURLConnection) new URL(page).openConnection();
            String html = read(get.getInputStream());
            // The title is used only for the log line; a page without a title prints empty quotes.
            Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(html);
            out.println("browser: GET -> " + get.getResponseCode() + " \"" + (title.find() ? title.group(1) : "") + "\"");
            Uri uri = Uri.parse(page);
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("clientID", uri.getQueryParameter("clientID"));
            // A cancel form carries only clientID and cancel. A login form adds username, password
            // and an empty login field, and String.valueOf turns a missing username into the text
            // "null".
            if (Boolean.TRUE.equals(step.get("cancel"))) {
                fields.put("cancel", "");
            } else {
                fields.put("username", String.valueOf(step.get("username")));
                fields.put("password", String.valueOf(step.get("password")));
                fields.put("login", "");
            }
            StringBuilder form = new StringBuilder();
            // Fields join in insertion order with URL-encoded values; for example, clientID abc
            // and username a b give "clientID=abc&username=a+b&password=…&login=".
            for (Map.Entry<String, String> field : fields.entrySet()) {
                form.append(form.length() == 0 ? "" : "&").append(field.getKey()).append("=").append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
            }
            // The form goes back to the page's own scheme, host and path, with the query dropped.
            HttpURLConnection post = (HttpURLConnection) new URL(uri.getScheme() + "://" + uri.getAuthority() + uri.getPath()).openConnection();
            // Redirects must not be followed, because the Location header is what gets handed to
            // the SDK's WebViewClient.
            post.setInstanceFollowRedirects(false);
            post.setDoOutput(true);
            post.setRequestMethod("POST");
            post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream body = post.getOutputStream()) {
                body.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getHeaderField sends the request; the header is null when the response is not a
            // redirect.
            String redirect = post.getHeaderField("Location");
            out.println("browser: POST " + fields.keySet() + " -> " + post.getResponseCode() + " " + redirect);
            // This calls the client the SDK installed on the web view directly, as the web view
            // would on navigation, and prints whether it claimed the URL.
            boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
            out.println("WebViewClient.shouldOverrideUrlLoading -> " + handled);
        }
        // Dismissal may be posted to the main looper, so up to 2 seconds of idling pass before the
        // dialog's state is read.
        Js.waitFor(() -> !dialog.isShowing(), 2000);
        return "login dialog: " + (dialog.isShowing() ? "showing" : "dismissed");
    }

    private static int id(Dialog dialog, String name) {
        // Looks the id up by name in the app package's resources; getIdentifier returns 0 when no
        // such id exists.
        return dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName());
    }

    private static WebView webView(Dialog dialog) {
        View view = dialog.findViewById(id(dialog, "webviewDialog"));
        // Returns null when the dialog has no view with that id or the view is not a WebView,
        // which is how browse tells the login dialog apart.
        return view instanceof WebView ? (WebView) view : null;
    }

    private static String read(InputStream in) throws IOException {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * One of IxsanexManager's public calls ({"from", "to"} dates, "type" for devices), waiting
     * for its callback: "IxsanexManager.name(args) -> onSuccess […]" or "-> onFailed ErrorInfo(…)".
     */
    public static String sdkCall(String kind, Map<String, Object> step) {
        // from and to are null when absent and are passed to the SDK as they are.
        String from = (String) step.get("from");
        String to = (String) step.get("to");
        AtomicReference<String> answer = new AtomicReference<>();
        // Every list callback feeds these two consumers, so each call's answer text is built the
        // same way.
        Consumer<Object> success = value -> answer.set("onSuccess " + gson.toJson(value));
        Consumer<ErrorInfo> failed = error -> answer.set("onFailed " + error);
        IxsanexManager sdk = IxsanexManager.getInstance();
        // args is only printed; devices, checkAuthorization and logout replace it with their own
        // argument text.
        String args = "(" + from + ", " + to + ")";
        switch (kind) {
            case "activityHistory":
                sdk.getActivityHistory(from, to, new ActivityHistoryCallback() {
                    public void onSuccess(List list) { success.accept(list); }
                    public void onFailed(ErrorInfo error) { failed.accept(error); }
                });
                break;
            case "weightHistory":
                sdk.getWeightHistory(from, to, new WeightHistoryCallback() {
                    public void onSuccess(List list) { success.accept(list); }
                    public void onFailed(ErrorInfo error) { failed.accept(error); }
                });
                break;
            case "sleepDuration":
                sdk.getSleepDuration(from, to, new SleepDurationHistoryCallback() {
                    public void onSuccess(List list) { success.accept(list); }
                    public void onFailed(ErrorInfo error) { failed.accept(error); }
                });
                break;
            case "workouts":
                sdk.getWorkoutData(from, to, new WorkoutCallback() {
                    public void onSuccess(List list) { success.accept(list); }
                    public void onFailed(ErrorInfo error) { failed.accept(error); }
                });
                break;
            case "allDayHeartRate":
                sdk.getAllDayHeartRate(from, to, new AllDayHeartRateCallback() {
                    public void onSuccess(List list) { success.accept(list); }
                    public void onFailed(ErrorInfo error) { failed.accept(error); }
                });
                break;
            case "rawHeartRate":
                sdk.getDailyRawHeartRate(from, to, new DataCallback() {
                    public void onSuccess(List list) { success.accept(list); }
                    public void onFailed(ErrorInfo error) { failed.accept(error); }
                });
                break;
            case "devices":
                // valueOf throws IllegalArgumentException for a name that is not a constant of the
                // enum; the default is "All".
                IxsanexManager.IxsanexDeviceType type = IxsanexManager.IxsanexDeviceType.valueOf((String) step.getOrDefault("type", "All"));
                args = "(" + type + ")";
                sdk.getDevices(type, new DeviceCallback() {
                    public void onSuccess(List list) { success.accept(list); }
                    public void onFailed(ErrorInfo error) { failed.accept(error); }
                });
                break;
            case "checkAuthorization":
                args = "()";
                sdk.checkAuthorization(new CheckAuthorizeCallback() {
                    public void onAuthorizationSuccess() { answer.set("onAuthorizationSuccess"); }
                    public void onAuthorizationFailed(ErrorInfo error) { answer.set("onAuthorizationFailed " + error); }
                });
                break;
            case "logout":
                args = "()";
                sdk.logout(new LogoutCallback() {
                    public void onLogoutSuccess() { answer.set("onLogoutSuccess"); }
                    public void onLogoutFailed(ErrorInfo error) { answer.set("onLogoutFailed " + error); }
                });
                break;
            default:
                throw new IllegalArgumentException("unknown ixsanex step " + kind);
        }
        // The main looper is idled while waiting, so callbacks posted to it can run; the default
        // wait is 20000 ms.
        Js.waitFor(() -> answer.get() != null, ((Number) step.getOrDefault("timeout", 20000.0)).longValue());
        // A callback that never arrives within the timeout prints "no answer" and does not throw.
        return "IxsanexManager." + kind + args + " -> " + (answer.get() == null ? "no answer" : answer.get());
    }

    /**
     * For tests: the vendor SDK keeps the first Application's preferences and its cached
     * developer settings in singletons; each test has a new Application, so they start afresh.
     */
    public static void reset() throws Exception {
        // The field is private, so reflection reads it; the developer settings are cleared only
        // once a manager instance has been created.
        java.lang.reflect.Field manager = IxsanexManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        if (manager.get(null) != null) {
            com.ixsanex.sdk.utils.DeveloperSettingsHelper.getInstance().setDeveloperSettings(null);
        }
        java.lang.reflect.Field preferences = com.ixsanex.sdk.utils.IxsanexPreferencesManager.class.getDeclaredField("instance");
        preferences.setAccessible(true);
        // Nulling the static field drops the cached preferences object.
        preferences.set(null, null);
        BandManager.getInstance().clearBands();
    }

    /** The Singapore date offset days from today, "yyyy-MM-dd". */
    public static String today(int offset) {
        // The date is taken in Singapore's zone, so near midnight it can differ from the machine's
        // local date.
        return LocalDate.now(ZoneId.of("Asia/Singapore")).plusDays(offset).toString();
    }

    @SuppressWarnings("unchecked")
    private static <T> T dates(T value) {
        if (value instanceof String) {
            Matcher matcher = TODAY.matcher((String) value);
            // This appendReplacement overload takes a StringBuffer; today's output contains no $
            // or backslash, so it needs no quoting.
            StringBuffer text = new StringBuffer();
            while (matcher.find()) {
                // For example, "today-7" becomes the date seven days before today's Singapore
                // date, and "today" alone gives offset 0.
                matcher.appendReplacement(text, today(matcher.group(1) == null ? 0 : Integer.parseInt(matcher.group(1))));
            }
            // appendTail adds the text after the last match, so a string without "today" comes
            // back unchanged; "today" inside a longer word such as "todays" is still replaced.
            return (T) matcher.appendTail(text).toString();
        } else if (value instanceof Map) {
            // Nested maps and lists are copied with their contents rewritten and keys kept in
            // order; numbers, booleans and null fall through to the last return unchanged.
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                map.put(entry.getKey(), dates(entry.getValue()));
            }
            return (T) map;
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                list.add(dates(item));
            }
            return (T) list;
        }
        return value;
    }
}

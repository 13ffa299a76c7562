/*
 * Drives the vendor SDK's login, data calls and band and scale syncs against an IxsanexServer
 * started before each test from a JSON description of one client and two accounts. start points
 * the ixsanex.serverUrl property at that server, launches the activity and initialises
 * IxsanexManager with the client's credentials. Bands and scales are added through IxsanexSteps,
 * and login fills the login page through IxsanexSteps.browse. call returns text naming the
 * callback that fired and its arguments, which assertHas searches. lastBody reads what the SDK
 * sent to the server.
 */
package com.ixsanex.sdk;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dradano.start.IxsanexServer;
import com.dradano.start.IxsanexSteps;
import com.dradano.start.Js;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixsanex.sdk.ble.BandManager;
import com.ixsanex.sdk.callback.LoginCallback;
import com.ixsanex.sdk.internalcallback.BluetoothCallback;
import com.ixsanex.sdk.internalmodel.ActivityBandData;
import com.ixsanex.sdk.internalmodel.DeveloperSettings;
import com.ixsanex.sdk.internalmodel.UserWeightData;
import com.ixsanex.sdk.manager.IxsanexBluetoothConnectionManager;
import com.ixsanex.sdk.model.AuthData;
import com.ixsanex.sdk.model.DeploymentType;
import com.ixsanex.sdk.model.ErrorInfo;
import com.ixsanex.sdk.utils.DeveloperSettingsHelper;
import com.ixsanex.sdk.utils.GsonHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.PrintStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static com.dradano.start.IxsanexSteps.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The vendor SDK's public calls through IxsanexManager, against the local server, band and scale. */
@RunWith(RobolectricTestRunner.class)
public class IxsanexManagerTest {
    /**
     * The %s sets needToSyncWithServer for the scale only; tracker and scale sync timeouts are 4,
     * the server timeout 5.
     */
    private static final String SETTINGS = "{'generalSettings': {'serverTimeout': 5, 'language': 'en'},"
            + " 'trackerSettings': {'syncTimeout': 4, 'needToSyncWithDevice': true, 'needToSyncWithServer': true, 'continueIfSyncFailed': false},"
            + " 'scaleSettings': {'syncTimeout': 4, 'needToSyncWithDevice': true, 'needToSyncWithServer': %s, 'continueIfSyncFailed': false}}";
    private final Js js = new Js();
    private IxsanexServer server;

    @Before
    public void start() throws Exception {
        IxsanexSteps.reset();
        // alice owns tracker A1B2C3 and one scale whose sense user alice-1 is 200 cm tall; bob
        // owns no devices.
        server = new IxsanexServer(Js.parse("{'clients': {'h365': {'secret': 's3cret', 'developerSettings': " + String.format(SETTINGS, true) + "}},"
                + " 'accounts': {'alice': {'password': 'pw', 'trackers': [{'deviceId': 'A1B2C3', 'productCode': 'Swift-1'}],"
                + "  'scales': [{'macAddress': 'D4:36:39:00:00:02', 'password': '0000', 'productCode': 'JS-S1', 'senseUsers': [{'accountID': 'alice-1', 'height': 200}]}]},"
                + "  'bob': {'password': 'pw'}}}"));
        System.setProperty("ixsanex.serverUrl", server.url());
        js.launch(null);
        // Binding to that action fails under Robolectric, so the SDK runs without the remote
        // service.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.ixsanex.ixsanex.RemoteService");
        IxsanexManager.initialize(DeploymentType.PRODUCTION, new AuthData("h365", "s3cret"), RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        server.stop();
    }

    private void login(String username) throws Exception {
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals; each callback writes one of three texts.
        String[] result = new String[1];
        IxsanexManager.getInstance().authorize(new LoginCallback() {
            public void onLoginSuccess() { result[0] = "success"; }
            public void onLoginFailed(ErrorInfo error) { result[0] = "failed " + error; }
            public void onLoginCancelled() { result[0] = "cancelled"; }
        }, js.activity.get());
        // The login page's printout is thrown away by a null output stream.
        IxsanexSteps.browse(Js.map(Js.parse("{'username': '" + username + "', 'password': 'pw'}")), new PrintStream(java.io.OutputStream.nullOutputStream()));
        Js.waitFor(() -> result[0] != null, 10000);
        assertEquals("success", result[0]);
    }

    private static String call(String kind, String step) {
        return IxsanexSteps.sdkCall(kind, Js.map(Js.parse(step)));
    }

    private static void assertHas(String actual, String part) {
        assertTrue(actual, actual.contains(part));
    }

    private String lastBody(String action) {
        String body = null;
        // Each request is an action and body pair; the last one for the action wins, and null
        // comes back if none was sent.
        for (String[] request : server.requests) {
            if (request[0].equals(action)) body = request[1];
        }
        return body;
    }

    @Test
    public void aFailedStatusReachesOnFailedAndLogoutEndsTheAuthorization() throws Exception {
        login("alice");
        // A range running from today back to six days ago is rejected with 400.
        assertHas(call("sleepDuration", "{'from': '" + today(0) + "', 'to': '" + today(-6) + "'}"), "onFailed ErrorInfo(400, Invalid date range)");
        assertHas(call("logout", "{}"), "onLogoutSuccess");
        // After logout the old access token is refused with 401.
        assertHas(call("checkAuthorization", "{}"), "onAuthorizationFailed ErrorInfo(401, Invalid access token)");
    }

    @Test
    public void weightHistorySyncsTheScale() throws Exception {
        login("alice");
        BandManager.getInstance().addBand(IxsanexSteps.band(Js.map(Js.parse("{'address': 'D4:36:39:00:00:02', 'accountID': 'alice-1',"
                + " 'readings': [{'minutesAgo': 1, 'weight': 64.0, 'bodyFat': 23.8, 'boneWeight': 2.4, 'muscleMass': 41.2, 'weightUnit': 'kg'}]}"))));
        String range = "{'from': '" + today(-6) + "', 'to': '" + today(1) + "'}";
        // uploaded (BMI as metabolism, the scale's MAC and product code) and answered with BMI as bmi
        assertHas(call("weightHistory", range), "\"weight\":64.0,\"bmi\":16.0,\"metabolism\":0.0,\"bodyFat\":23.8,\"bodyWater\":0.0,\"boneMass\":2.4,\"muscleMass\":41.2}]");
        assertHas(lastBody("updateWeightHistory"), "\"deviceUniqueID\":\"D4:36:39:00:00:02\",\"productCode\":\"JS-S1\",\"weightUnit\":\"kg\",\"weight\":64.0,\"metabolism\":16.0");
        // without server sync: the readings kept on the phone, with their muscle mass
        server.setClient("h365", (JsonObject) JsonParser.parseString("{'secret': 's3cret', 'developerSettings': " + String.format(SETTINGS, false) + "}"));
        DeveloperSettingsHelper.getInstance().setDeveloperSettings(null);
        // Matched without the closing bracket, so the reading need not be last in the list.
        assertHas(call("weightHistory", range), "\"weight\":64.0,\"bmi\":16.0,\"metabolism\":0.0,\"bodyFat\":23.8,\"bodyWater\":0.0,\"boneMass\":2.4,\"muscleMass\":41.2}");
    }

    @Test
    public void trackerSyncFailures() throws Exception {
        login("alice");
        String range = "{'from': '" + today(-1) + "', 'to': '" + today(0) + "'}";
        // No band at all gives 993; a band whose deviceId FFFFFF is not alice's A1B2C3 gives 997.
        assertHas(call("activityHistory", range), "onFailed ErrorInfo(993, No devices found)");
        BandManager.getInstance().addBand(IxsanexSteps.band(Js.map(Js.parse("{'address': 'D4:36:39:00:00:01', 'deviceId': 'FFFFFF'}"))));
        assertHas(call("activityHistory", range), "onFailed ErrorInfo(997, Tracker not matches, Please try again later!)");
        login("bob");
        // bob has no tracker on the server, so the same code 993 comes with another message.
        assertHas(call("activityHistory", range), "onFailed ErrorInfo(993, You don't have any tracker right now!)");
    }

    @Test
    public void aFinishedSyncsWatchdogLeavesTheNextSyncAlone() {
        // The settings are set directly; the JsonParser round trip turns the single-quoted
        // template into standard JSON for GsonHelper.
        DeveloperSettingsHelper.getInstance().setDeveloperSettings(GsonHelper.getInstance().parseJSONString(
                JsonParser.parseString(String.format(SETTINGS, true)).toString(), DeveloperSettings.class));
        BandManager.getInstance().addBand(IxsanexSteps.band(Js.map(Js.parse("{'address': 'D4:36:39:00:00:01', 'deviceId': 'A1B2C3',"
                + " 'days': [{'date': '" + today(0) + "', 'steps': 4100}]}"))));
        String[] results = new String[2];
        for (int i = 0; i < 2; i++) {
            // A copy of i, since the callback can only capture an effectively final local.
            int sync = i;
            IxsanexBluetoothConnectionManager.getInstance().syncTracker(BandManager.BAND_TYPE.JStyle, "A1B2C3", new BluetoothCallback() {
                public void onSuccess(List<ActivityBandData> days, List<UserWeightData> weights) { results[sync] = "steps " + days.get(0).getSteps(); }
                public void onFailed(ErrorInfo error) { results[sync] = "failed " + error; }
            });
            // the scan takes 600 ms, the watchdog 4 s: the second sync spans the first's 4 s mark
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i == 0 ? 3700 : 1000));
        }
        assertEquals("steps 4100", results[0]);
        assertEquals("steps 4100", results[1]);
    }

    @Test
    public void aPageThatFailsToLoadReportsOneFailure() throws Exception {
        // Counts failures, since exactly one is expected for one load error.
        int[] failures = new int[1];
        IxsanexManager.getInstance().authorize(new LoginCallback() {
            public void onLoginSuccess() { }
            public void onLoginFailed(ErrorInfo error) { failures[0]++; }
            public void onLoginCancelled() { }
        }, js.activity.get());
        // Runs the main looper so the login dialog is shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The web view's id is looked up by name in the app's package at runtime.
        WebView webView = dialog.findViewById(dialog.getContext().getResources().getIdentifier("webviewDialog", "id", dialog.getContext().getPackageName()));
        // Stands for a main-frame GET of the page the web view loaded last.
        WebResourceRequest page = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(shadowOf(webView).getLastLoadedUrl()); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // One host lookup error is fed to the web view's client directly.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, page, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        // Posted work runs here, so any extra failure report would be counted before the assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, failures[0]);
    }

    @Test
    public void aFailedScaleReadingIsSkipped() {
        DeveloperSettingsHelper.getInstance().setDeveloperSettings(GsonHelper.getInstance().parseJSONString(
                JsonParser.parseString(String.format(SETTINGS, true)).toString(), DeveloperSettings.class));
        BandManager.getInstance().addBand(IxsanexSteps.band(Js.map(Js.parse("{'address': 'D4:36:39:00:00:02', 'accountID': 'alice-1',"
                + " 'readings': [{'minutesAgo': 1, 'weight': 64.0, 'weightUnit': 'kg'}]}"))));
        String[] result = new String[1];
        // The scale is synced with password 0000, height 200 and sense user alice-1, matching the
        // scale added above.
        IxsanexBluetoothConnectionManager.getInstance().syncScale(BandManager.BAND_TYPE.JSCALE, "D4:36:39:00:00:02", "0000", 200, "JS-S1", "alice-1", new BluetoothCallback() {
            public void onSuccess(List<ActivityBandData> days, List<UserWeightData> weights) { result[0] = "weight " + weights.get(weights.size() - 1).getWeight(); }
            public void onFailed(ErrorInfo error) { result[0] = "failed " + error; }
        });
        // the scale reports a failed reading with no data before its good one
        IxsanexBluetoothConnectionManager.getInstance().onGetBodyMassCallback(false, null);
        // 2.5 s on the main looper for the good reading to arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // The last weight in the list must be the good reading's 64.0.
        assertEquals("weight 64.0", result[0]);
    }
}

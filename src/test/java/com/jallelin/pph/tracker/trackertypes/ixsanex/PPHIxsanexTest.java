package com.jallelin.pph.tracker.trackertypes.ixsanex;

import com.dradano.start.IxsanexServer;
import com.dradano.start.IxsanexSteps;
import com.dradano.start.Js;
import com.dradano.start.TimeServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixsanex.sdk.utils.IxsanexPreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintStream;
import java.util.Map;

import static com.dradano.start.IxsanexSteps.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Ixsanex tracker type's jobs through PPHTrackerManager, against the local vendor server and band. */
@RunWith(RobolectricTestRunner.class)
public class PPHIxsanexTest {
    private static final String SETTINGS = "{'generalSettings': {'serverTimeout': 5, 'language': 'en'},"
            + " 'trackerSettings': {'syncTimeout': 4, 'needToSyncWithDevice': %s, 'needToSyncWithServer': true, 'continueIfSyncFailed': false},"
            + " 'scaleSettings': {'syncTimeout': 4, 'needToSyncWithDevice': false, 'needToSyncWithServer': true, 'continueIfSyncFailed': false}}";
    private final Js js = new Js();
    private final PrintStream quiet = new PrintStream(java.io.OutputStream.nullOutputStream());
    private IxsanexServer server;
    private TimeServer time;

    @Before
    public void start() throws Exception {
        IxsanexSteps.reset();
        server = new IxsanexServer(Js.parse("{'clients': {'h365': {'secret': 's3cret', 'developerSettings': " + String.format(SETTINGS, false) + "}},"
                + " 'accounts': {'alice': {'password': 'pw', 'trackers': [{'deviceId': 'A1B2C3', 'productCode': 'AX-A101-2'}],"
                + "  'activities': [{'date': '" + today(-1) + "', 'steps': 9450}, {'date': '" + today(0) + "', 'steps': 3020}],"
                + "  'heartRates': [{'date': '" + today(0) + "', 'from': '06:30', 'hr': [150, 152, 155, 158, 160, 157, 154, 151, 153, 156, 159, 161, 90]}]},"
                + "  'bob': {'password': 'pw'}}}"));
        System.setProperty("ixsanex.serverUrl", server.url());
        time = new TimeServer();
        js.launch(null);
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.ixsanex.ixsanex.RemoteService");
    }

    @After
    public void stop() {
        server.stop();
        time.stop();
    }

    private String call(String method, Object... args) throws Exception {
        return js.call("PPHTrackerManager", method, Js.list(args), 15000).toString();
    }

    private void build(String registeredAt) throws Exception {
        call("buildTracker", Js.parse("{'type': 'Ixsanex', 'model': 'Ixsanex', 'name': 'A1B2C3', 'uuid': '', 'serverTimeUrl': '" + time.url()
                + "', 'password': 'h365|s3cret', 'registeredAt': '" + registeredAt + "', 'lastSyncedAt': '" + registeredAt + "', 'age': '30'}"));
    }

    /** Starts the call, plays the browser for its login dialog and gives the call's result. */
    private String login(String method, String step) throws Exception {
        Js.Result result = js.call("PPHTrackerManager", method, method.equals("setup") ? Js.list(Js.parse("{}")) : Js.list(), 300);
        IxsanexSteps.browse(Js.map(Js.parse(step)), quiet);
        Js.waitFor(() -> result.settled, 10000);
        return result.toString();
    }

    @Test
    public void setupLogsInOnceAndStoresTheToken() throws Exception {
        build("2026-01-01T00:00:00+0800");
        String notGranted = "reject {\"code\":\"20\",\"message\":\"Ixsanex permission is not granted\"}";
        assertEquals(notGranted, login("setup", "{'close': true}"));
        assertEquals("resolve false", login("requestIxsanexPermission", "{'cancel': true}"));
        assertEquals("resolve false", login("requestIxsanexPermission", "{'username': 'alice', 'password': 'wrong'}"));
        assertEquals("resolve null", login("setup", "{'username': 'alice', 'password': 'pw'}"));
        // the token from getAccessToken is kept encrypted; a second setup finds it valid and shows no dialog
        String token = IxsanexPreferencesManager.getInstance().getUserAccessToken();
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("VavSDKPreferences", 0).getString("USER_ACCESS_TOKEN", "");
        assertEquals(36, token.length());
        assertNotEquals(token, stored);
        assertEquals("resolve null", call("setup", Js.parse("{}")));
        assertEquals("isAuthorized", server.requests.get(server.requests.size() - 1)[0]);
        assertTrue(server.requests.get(server.requests.size() - 1)[1].contains(token));
    }

    @Test
    public void macAddressIsTheFirstTrackersIdOrNoDevice() throws Exception {
        build("2026-01-01T00:00:00+0800");
        login("setup", "{'username': 'alice', 'password': 'pw'}");
        assertEquals("resolve \"A1B2C3\"", call("getMacAddress"));
        login("requestIxsanexPermission", "{'username': 'bob', 'password': 'pw'}");
        assertEquals("reject {\"code\":\"23\",\"message\":\"Logged in Ixsanex User has no tracker device attached\"}", call("getMacAddress"));
        assertEquals("reject {\"code\":\"22\",\"message\":\"Logged In Ixsanex User has a different tracker id from registered tracker\"}",
                call("getStepsAndMvpaData", 1));
    }

    @Test
    public void stepsAndMvpaFromTheServerNewestFirst() throws Exception {
        build("2026-01-01T00:00:00+0800");
        login("setup", "{'username': 'alice', 'password': 'pw'}");
        JsonObject data = JsonParser.parseString(js.call("PPHTrackerManager", "getStepsAndMvpaData", Js.list(3), 15000).json()).getAsJsonObject();
        assertEquals("[3020.0,9450.0,0.0]", data.get("steps").toString());
        assertEquals("[15.0,0.0,0.0]", data.get("mvpas").toString());
        assertEquals("[15.0,0.0,0.0]", data.get("vigorousMvpas").toString());
        // the range asked for: the last 3 Singapore days
        String[] request = server.requests.get(server.requests.size() - 1);
        assertEquals("getHeartRateData", request[0]);
        assertTrue(request[1], request[1].contains("\"startDate\":\"" + today(-2) + "\",\"endDate\":\"" + today(0) + "\""));
        // no server time
        time.status = 500;
        assertEquals("reject {\"code\":\"12\",\"message\":\"server time is not available\"}", call("getStepsAndMvpaData", 3));
    }

    @Test
    public void deviceModeReadsTheBandAndUploadsItsDays() throws Exception {
        server.setClient("h365", (JsonObject) JsonParser.parseString("{'secret': 's3cret', 'developerSettings': " + String.format(SETTINGS, true) + "}"));
        Map<String, Object> band = Js.map(Js.parse("{'address': 'D4:36:39:00:00:01', 'deviceId': 'a1b2c3', 'days': [{'date': '" + today(-1)
                + "', 'steps': 9800, 'calories': 34000, 'distance': 700}, {'date': '" + today(0) + "', 'steps': 4100}]}"));
        com.ixsanex.sdk.ble.BandManager.getInstance().addBand(IxsanexSteps.band(band));
        build("2026-01-01T00:00:00+0800");
        login("setup", "{'username': 'alice', 'password': 'pw'}");
        JsonObject data = JsonParser.parseString(js.call("PPHTrackerManager", "getStepsAndMvpaData", Js.list(2), 15000).json()).getAsJsonObject();
        assertEquals("[4100.0,9800.0]", data.get("steps").toString());
        String upload = null;
        for (String[] request : server.requests) {
            if (request[0].equals("updateActivityHistory")) upload = request[1];
        }
        assertTrue(upload, upload.contains("{\"date\":\"" + today(-1) + "\",\"steps\":9800,\"activeTime\":0,\"calories\":340.0,\"distance\":7.0,\"stepsTrackerToken\":\"A1B2C3\"}"));
        assertTrue(IxsanexPreferencesManager.getInstance().getLastSyncDate() > 0);
    }

    @Test
    public void deltaLogicCountsTodaysMvpaFromRegistration() throws Exception {
        // registered today at 06:32 and not synced since: of today's session (06:30-06:41, 15
        // minutes with the compensation) only 06:32 onwards count
        build(today(0) + "T06:32:00+0800");
        login("setup", "{'username': 'alice', 'password': 'pw'}");
        JsonObject data = JsonParser.parseString(js.call("PPHTrackerManager", "getStepsAndMvpaData", Js.list(1), 15000).json()).getAsJsonObject();
        assertEquals("[3020.0]", data.get("steps").toString());
        assertEquals("[13.0]", data.get("mvpas").toString());
    }
}

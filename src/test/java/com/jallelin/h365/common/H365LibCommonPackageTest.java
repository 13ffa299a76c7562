/*
 * Calls each native module that H365LibCommonPackage registers through js.call, the way JS calls
 * them, after a fresh launch for each test. A call's result prints as "resolve" plus the JSON
 * value or "reject" plus a code and message, and most tests compare that text. Tokens come from a
 * local TokenServer and downloads from a FileHost serving a temporary folder; both are stopped in
 * finally blocks. Firebase objects expose the exceptions, logs, events and user ids they received,
 * which the tests read back.
 */
package com.jallelin.h365.common;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.dradano.start.FileHost;
import com.dradano.start.Js;
import com.dradano.start.TokenServer;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jallelin.h365.common.security.token.TokenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** One test per job of the modules that H365LibCommonPackage registers, called as JS calls them. */
@RunWith(RobolectricTestRunner.class)
public class H365LibCommonPackageTest {
    private final Js js = new Js();

    @Before
    public void launch() {
        js.launch(null);
    }

    private Js.Result call(String module, String method, Object... args) throws Exception {
        // The arguments go over as one list, with 10000 as the wait limit for the result.
        return js.call(module, method, Js.list(args), 10000);
    }

    private String text(String module, String method, Object... args) throws Exception {
        return call(module, method, args).toString();
    }

    @Test
    public void securityStoreKeepsTokensRefreshesThemAndHashesFiles() throws Exception {
        TokenServer server = new TokenServer("h365", 3600, 86400);
        try {
            // Epoch seconds, the unit of the expiries given to jwt.
            long now = System.currentTimeMillis() / 1000;
            String refreshToken = server.jwt("runner", now + 3600);
            assertEquals("resolve null", text("H365LibSecurity", "initialise", server.url()));
            // The access token expired a minute ago, so retrieveAccessToken must get a new valid
            // one using the refresh token.
            assertEquals("resolve null", text("H365LibSecurity", "setAccessToken", server.jwt("runner", now - 60)));
            assertEquals("resolve null", text("H365LibSecurity", "setRefreshToken", refreshToken));

            Js.Result access = call("H365LibSecurity", "retrieveAccessToken");
            assertTrue(access.resolved);
            assertTrue(new TokenService().isTokenValid((String) access.value));
            // A second call returns the same token, so a valid token is kept rather than fetched
            // again.
            assertEquals(access.toString(), text("H365LibSecurity", "retrieveAccessToken"));
            Js.Result refresh = call("H365LibSecurity", "retrieveRefreshToken");
            assertTrue(refresh.resolved);
            // Refreshing also replaces the stored refresh token.
            assertNotEquals(refreshToken, refresh.value);

            assertEquals("resolve null", text("H365LibSecurity", "set", "goal", "8000"));
            assertEquals("resolve \"8000\"", text("H365LibSecurity", "get", "goal"));
            // clearAll removes the tokens, so retrieving the refresh token rejects with
            // GET_FAILED, but "goal" stored through set survives.
            call("H365LibSecurity", "clearAll");
            assertEquals("reject {\"code\":\"GET_FAILED\",\"message\":\"retrieve refresh token failed\"}",
                    text("H365LibSecurity", "retrieveRefreshToken"));
            assertEquals("resolve \"8000\"", text("H365LibSecurity", "get", "goal"));

            File file = new File(js.activity.get().getCacheDir(), "abc.txt");
            Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
            // The digest of the three bytes "abc" as lowercase hex; a missing file rejects with
            // code MD5.
            assertEquals("resolve \"900150983cd24fb0d6963f7d28e17f72\"", text("H365LibSecurity", "calculateMD5Value", file.getPath()));
            assertEquals("reject {\"code\":\"MD5\",\"message\":\"calculate md5 value failed\"}",
                    text("H365LibSecurity", "calculateMD5Value", file.getPath() + ".missing"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void downloadLandsInTheCacheFolderOrRejects() throws Exception {
        Path folder = Files.createTempDirectory("files");
        byte[] data = new byte[5000];
        // Seeded with 1, so the same 5000 bytes are served on every run and any changed byte fails
        // the compare.
        new java.util.Random(1).nextBytes(data);
        Files.write(folder.resolve("plan.pdf"), data);
        FileHost host = new FileHost(folder);
        try {
            Js.Result result = call("H365RNFileDownloader", "downloadToCacheFolder", host.url() + "plan.pdf");
            assertTrue(result.resolved);
            // The file keeps the URL's last segment as its name, in the activity's cache folder.
            assertEquals(new File(js.activity.get().getCacheDir(), "plan.pdf").getAbsolutePath(), result.value);
            assertArrayEquals(data, Files.readAllBytes(new File((String) result.value).toPath()));
            assertEquals("reject {\"code\":\"H365RNFileDownloader\",\"message\":\"Download failed\"}",
                    text("H365RNFileDownloader", "downloadToCacheFolder", host.url() + "none.pdf"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void deviceInfoReportsDeviceAndAppVersion() throws Exception {
        assertEquals("resolve \"" + Build.MANUFACTURER + "\"", text("H365DeviceInfo", "getDeviceManufacturer"));
        assertEquals("resolve \"" + Build.MODEL + "\"", text("H365DeviceInfo", "getDeviceModel"));
        assertEquals("resolve \"" + Build.VERSION.RELEASE + "\"", text("H365DeviceInfo", "getDeviceOSVersion"));
        // "1.0.0" is the app version in this test build.
        assertEquals("resolve \"1.0.0\"", text("H365DeviceInfo", "getAppVersion"));
    }

    @Test
    public void firebaseBridgeHandsOnWhatJsSent() throws Exception {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(null);
        // The frame becomes a stack element of class JS, which prints as
        // "JS.sync(index.bundle:12)"; the column is not part of that text.
        call("H365RNFirebase", "recordException", Js.parse("{\"message\": \"boom\", \"frames\": ["
                + "{\"methodName\": \"sync\", \"file\": \"index.bundle\", \"lineNumber\": 12, \"column\": 3}]}"));
        Throwable error = crashlytics.exceptions.get(crashlytics.exceptions.size() - 1);
        assertEquals("boom", error.getMessage());
        assertEquals("JS.sync(index.bundle:12)", error.getStackTrace()[0].toString());
        call("H365RNFirebase", "log", Js.parse("{\"screen\": \"steps\"}"));
        assertEquals("{\"screen\":\"steps\"}", crashlytics.logs.get(crashlytics.logs.size() - 1));
        call("H365RNFirebase", "logAnalyticsEvent", Js.parse("{\"name\": \"sync_done\", \"params\": {\"steps\": 8000}}"));
        assertEquals("sync_done", analytics.eventNames.get(analytics.eventNames.size() - 1));
        Bundle params = analytics.eventParams.get(analytics.eventParams.size() - 1);
        // The number arrives as a double and is read with getDouble.
        assertEquals(8000.0, params.getDouble("steps"), 0);
        call("H365RNFirebase", "setUserId", "user-7");
        // The same id reaches both Crashlytics and Analytics.
        assertEquals("user-7", crashlytics.userId);
        assertEquals("user-7", analytics.userId);
    }

    @Test
    public void notificationTokenIsHandedToJsAndDeleted() throws Exception {
        js.messages.clear();
        // Registering emits a notification_token event through RCTDeviceEventEmitter, with the
        // token as the second argument.
        call("H365StayActiveNotificationHandler", "registerNotificationToken");
        Js.Message event = js.messages.get(0);
        assertEquals("RCTDeviceEventEmitter.emit", event.module + "." + event.method);
        assertEquals("notification_token", event.name());
        String token = (String) event.args.get(1);
        call("H365StayActiveNotificationHandler", "deregisterNotificationToken");
        // Deletion is waited on, up to 5000, until the instance token differs from the one sent.
        assertTrue(Js.waitFor(() -> !token.equals(FirebaseInstanceId.getInstance().getToken()), 5000));
        call("H365StayActiveNotificationHandler", "registerNotificationToken");
        // Registering again must send a token other than the deleted one.
        assertNotEquals(token, js.messages.get(1).args.get(1));
    }

    @Test
    public void splashShowsUntilJsHidesIt() throws Exception {
        // launch_screen's plain view, added over the React root view
        ViewGroup content = js.activity.get().findViewById(android.R.id.content);
        // The splash is the last child of the content view.
        View splash = content.getChildAt(content.getChildCount() - 1);
        // Exactly View, not a subclass such as the React root view.
        assertEquals(View.class, splash.getClass());
        call("H365Splash", "hide");
        // hide removes the splash from its parent.
        assertNull(splash.getParent());
    }

    @Test
    public void everyModuleIsRegisteredUnderItsName() {
        // The names are checked in this exact order, so a new H365 module also has to be added
        // here in the order the map gives.
        assertEquals("[H365LibSecurity, H365RNSettings, H365StayActiveNotificationHandler, H365RNFirebase, H365Splash,"
                        + " H365Geolocation, H365DeviceInfo, H365KeepAwake, H365RNFileDownloader]",
                js.host().getNativeModules().keySet().stream().filter(name -> name.startsWith("H365")).toList().toString());
    }
}

/*
 * Drives the H365LibSecurity module through Js.call and compares the text of each promise result,
 * "resolve <json>" or "reject <json with code and message>". The first test calls the store before
 * and after initialise and checks which keys the generic set and get accept. The second test
 * points the module at a local TokenServer and checks the rejection that retrieveAccessToken gives
 * for each way a refresh can fail. Each test starts from js.launch in the @Before method.
 */
package com.jallelin.h365.common.rnsecurity;

import com.dradano.start.Js;
import com.dradano.start.TokenServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The store's refusals and the error codes that JS gets when a token refresh fails. */
@RunWith(RobolectricTestRunner.class)
public class H365RNSecurityTest {
    private final Js js = new Js();
    /**
     * Seconds since the epoch, the unit the tokens from server.jwt take for their expiry.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void launch() {
        js.launch(null);
    }

    private String call(String method, Object... args) throws Exception {
        // Each call waits up to 10000 ms for the promise to settle.
        return js.call("H365LibSecurity", method, Js.list(args), 10000).toString();
    }

    private static String reject(String code, String message) {
        // Builds the expected rejection text, with the code before the message, matching the order
        // that Js.call's result prints.
        return "reject {\"code\":\"" + code + "\",\"message\":\"" + message + "\"}";
    }

    @Test
    public void callsBeforeInitialiseAndTheTokenKeysAreRefused() throws Exception {
        // Before initialise every call is refused, and get-style calls name the null storage in
        // their message.
        assertEquals(reject("SET_FAILED", "set access token failed"), call("setAccessToken", "a.b.c"));
        assertEquals(reject("GET_FAILED", "retrieve access token failed, null security storage"), call("retrieveAccessToken"));
        assertEquals(reject("SET_FAILED", "set generic item failed"), call("set", "goal", "1"));
        assertEquals(reject("GET_FAILED", "retrieve failed, null security storage"), call("get", "goal"));

        // After initialise the refresh token can be stored and read back through its dedicated
        // methods.
        call("initialise", "http://127.0.0.1:9/oauth/token");
        assertEquals("resolve null", call("setRefreshToken", "r.e.f"));
        assertEquals("resolve \"r.e.f\"", call("retrieveRefreshToken"));
        // The generic set refuses both token keys.
        assertEquals(reject("SET_FAILED", "set generic item failed"), call("set", "PPH_H365_ACCESS_TOKEN", "x"));
        assertEquals(reject("SET_FAILED", "set generic item failed"), call("set", "PPH_H365_REFRESH_TOKEN", "x"));
        // The generic get returns null for the refresh key even though a refresh token was stored
        // above.
        assertEquals("resolve null", call("get", "PPH_H365_REFRESH_TOKEN"));
        // A missing key resolves null rather than rejecting.
        assertEquals("resolve null", call("get", "missing"));
    }

    @Test
    public void failedRefreshesRejectWithTheirCodes() throws Exception {
        TokenServer server = new TokenServer("another-client", 3600, 86400);
        try {
            call("initialise", server.url());
            // The access token expired a minute ago, so each retrieveAccessToken below has to
            // consider a refresh.
            call("setAccessToken", server.jwt("runner", now - 60));
            // an expired refresh token: no refresh is tried
            call("setRefreshToken", server.jwt("runner", now + 60));
            // A failure before any refresh attempt gives the generic message.
            assertEquals(reject("GET_FAILED", "retrieve access token failed"), call("retrieveAccessToken"));
            // the endpoint refuses the client (401): the token service's token_refresh_error
            call("setRefreshToken", server.jwt("runner", now + 3600));
            // Only the endpoint's refusal has its own message; the other two cases share the
            // generic one.
            assertEquals(reject("GET_FAILED", "token_refresh_failed"), call("retrieveAccessToken"));
            // the endpoint cannot be reached
            server.stop();
            // With the server stopped, the connection failure also falls back to the generic
            // message.
            assertEquals(reject("GET_FAILED", "retrieve access token failed"), call("retrieveAccessToken"));
        } finally {
            // Runs even when an assertion fails; on success this is the server's second stop.
            server.stop();
        }
    }
}

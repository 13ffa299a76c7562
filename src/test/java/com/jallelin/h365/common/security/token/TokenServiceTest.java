/*
 * Checks TokenService.isTokenValid against JWTs signed by a TokenServer. Tokens with more than
 * five minutes left are valid; expiry close to that limit, null and a two-part string are invalid;
 * a payload using base64url characters still decodes.
 */
package com.jallelin.h365.common.security.token;

import com.dradano.start.TokenServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TokenServiceTest {
    @Test
    public void aTokenIsValidWhileFiveWholeMinutesRemain() throws Exception {
        TokenServer server = new TokenServer("h365", 60, 60);
        // Only the server's jwt method is used, so it is stopped at once.
        server.stop();
        long now = System.currentTimeMillis() / 1000;
        TokenService service = new TokenService();
        // 5 minutes 30 seconds left passes, and 4 minutes 30 seconds fails.
        assertTrue(service.isTokenValid(server.jwt("runner", now + 5 * 60 + 30)));
        assertFalse(service.isTokenValid(server.jwt("runner", now + 5 * 60 - 30)));
        assertFalse(service.isTokenValid(null));
        // A string with two dot-separated parts is rejected.
        assertFalse(service.isTokenValid("header.payload"));
        // base64url payload: sub "~~~???" encodes with '-' and '_'
        String token = server.jwt("~~~???", now + 3600);
        // Confirms that the payload really contains '-' or '_', so the next check proves URL-safe
        // decoding.
        assertTrue(token.split("\\.")[1].matches(".*[-_].*"));
        assertTrue(service.isTokenValid(token));
    }
}

// Part of the start command and the tests: a local replacement for the OAuth token endpoint on 127.0.0.1.
package com.dradano.start;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * POST {url} with the form client_id, grant_type=refresh_token, refresh_token: a refresh token that
 * is a JWT whose exp has not passed gets a new pair of HS256 JWTs for the same sub (access token
 * valid accessSeconds, refresh token refreshSeconds) as {access_token, refresh_token, token_type,
 * expires_in}. Errors as OAuth: 401 invalid_client (other client id), 400 unsupported_grant_type,
 * invalid_request (no refresh token), invalid_grant (not a JWT or expired).
 */
public class TokenServer {
    private final HttpServer server;
    private final String clientId;
    private final long accessSeconds;
    private final long refreshSeconds;
    private final byte[] key = new byte[32];

    public TokenServer(String clientId, long accessSeconds, long refreshSeconds) throws IOException {
        this.clientId = clientId;
        this.accessSeconds = accessSeconds;
        this.refreshSeconds = refreshSeconds;
        // The HMAC key is drawn fresh for each server, so tokens signed by one instance carry
        // signatures unique to it; it is filled before the server starts answering.
        new SecureRandom().nextBytes(key);
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/oauth/token", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/oauth/token";
    }

    public void stop() {
        server.stop(0);
    }

    /** A signed JWT for sub, expiring at exp (unix seconds). */
    public String jwt(String sub, long exp) {
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("sub", sub);
        claims.put("iat", System.currentTimeMillis() / 1000);
        claims.put("exp", exp);
        // Header and payload are each base64url-encoded and joined by a dot; the signature is
        // computed over exactly these ASCII bytes and appended as the third part.
        String body = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64(new Gson().toJson(claims).getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return body + "." + base64(mac.doFinal(body.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            // Wraps the checked exceptions of Mac.getInstance and init, neither of which this
            // fixed algorithm and 32-byte key are expected to raise.
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, Map.of("error", "invalid_request"));
            return;
        }
        // An empty or unparsable body gives a map without keys, which fails the client id check
        // first, since equals(null) is false.
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // The checks run in a fixed order, so a request with a wrong client id gets 401 even if
        // its grant type is also wrong.
        if (!clientId.equals(form.get("client_id"))) {
            answer(exchange, 401, Map.of("error", "invalid_client"));
        } else if (!"refresh_token".equals(form.get("grant_type"))) {
            answer(exchange, 400, Map.of("error", "unsupported_grant_type"));
        } else if (form.get("refresh_token") == null || form.get("refresh_token").isEmpty()) {
            answer(exchange, 400, Map.of("error", "invalid_request"));
        } else {
            Map<?, ?> claims = claims(form.get("refresh_token"));
            long now = System.currentTimeMillis() / 1000;
            // Gson reads JSON numbers into a Map as Double, which passes the Number test; an exp
            // equal to now counts as expired, e.g. exp 1000 at now 1000 gives invalid_grant.
            if (claims == null || !(claims.get("exp") instanceof Number) || ((Number) claims.get("exp")).longValue() <= now) {
                answer(exchange, 400, Map.of("error", "invalid_grant", "error_description", "refresh token invalid or expired"));
            } else {
                // A payload without sub yields the string "null" as the new subject.
                String sub = String.valueOf(claims.get("sub"));
                Map<String, Object> tokens = new LinkedHashMap<>();
                // Both tokens use the same now, e.g. now 1000 with accessSeconds 3600 gives an
                // access exp of 4600.
                tokens.put("access_token", jwt(sub, now + accessSeconds));
                tokens.put("refresh_token", jwt(sub, now + refreshSeconds));
                tokens.put("token_type", "Bearer");
                tokens.put("expires_in", accessSeconds);
                answer(exchange, 200, tokens);
            }
        }
    }

    /** The payload of a three-part JWT, or null. */
    private static Map<?, ?> claims(String token) {
        // String.split drops trailing empty strings, so "a.b." yields two parts and is rejected
        // here.
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            // Malformed base64 or JSON throws an unchecked exception, which becomes null and so
            // invalid_grant.
            return new Gson().fromJson(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8), Map.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        // Pairs without "=" or with an empty name are skipped; a repeated name keeps its last
        // value, and URLDecoder turns "+" into a space.
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] body = new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The fixed length from body.length is sent before the body, so the whole JSON must be
        // built first.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String base64(byte[] data) {
        // JWT parts use base64url without padding; claims decodes them with the matching URL
        // decoder.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
}

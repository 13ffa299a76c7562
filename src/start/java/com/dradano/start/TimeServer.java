// Local replacement for the tracker time server (serverTimeUrl): GET answers
// {"timestamp": <unix seconds now>}, computed from this machine's clock plus an offset the run
// may set. Listens on 127.0.0.1 only.
package com.dradano.start;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class TimeServer {
    private final HttpServer server;
    public volatile long offsetSeconds;
    public volatile int status = 200;

    /** On a free port. */
    public TimeServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("{\"timestamp\": " + (System.currentTimeMillis() / 1000 + offsetSeconds) + "}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The URL for the tracker configuration's serverTimeUrl (ends in "/"). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}

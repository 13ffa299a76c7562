// Part of the start command: the steps of the common modules (local token server and file host, the
// lib config provider) and the ${name} values they give to later steps.
package com.dradano.start;

import com.jallelin.libconfig.LibConfigProvider;
import com.jallelin.service.ServiceRegistry;

import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommonSteps {
    private static final Map<String, String> values = new LinkedHashMap<>();

    /**
     * {"server": "token", "clientId": "h365", "accessSeconds": 3600, "refreshSeconds": 2592000} sets
     * ${tokenServer}; {"server": "files", "dir": "examples"} sets ${fileHost}; {"server": "time",
     * "offsetSeconds": 0} sets ${timeServer} and ${timeServerDate}.
     */
    public static void server(Map<String, Object> step, PrintStream out) throws Exception {
        if ("token".equals(step.get("server"))) {
            TokenServer server = new TokenServer((String) step.getOrDefault("clientId", "h365"),
                    ((Number) step.getOrDefault("accessSeconds", 3600.0)).longValue(),
                    ((Number) step.getOrDefault("refreshSeconds", 2592000.0)).longValue());
            values.put("tokenServer", server.url());
            out.println("token server: " + server.url());
        } else if ("files".equals(step.get("server"))) {
            FileHost host = new FileHost(Paths.get((String) step.getOrDefault("dir", ".")));
            values.put("fileHost", host.url());
            out.println("file host: " + host.url() + " serving " + step.getOrDefault("dir", "."));
        } else if ("time".equals(step.get("server"))) {
            TimeServer server = new TimeServer();
            server.offsetSeconds = ((Number) step.getOrDefault("offsetSeconds", 0.0)).longValue();
            values.put("timeServer", server.url());
            // the server's date in Singapore, where the tracker code's days begin
            values.put("timeServerDate", java.time.Instant.ofEpochSecond(System.currentTimeMillis() / 1000 + server.offsetSeconds)
                    .atZone(java.time.ZoneId.of("Asia/Singapore")).toLocalDate().toString());
            out.println("time server: " + server.url());
        } else {
            throw new IllegalArgumentException("unknown server " + step.get("server"));
        }
    }

    /** {"libConfig": {…}} registers a LibConfigProvider giving these constants; {"libConfig": null} removes it. */
    public static void libConfig(Map<String, Object> step) {
        Object constants = step.get("libConfig");
        ServiceRegistry.register(LibConfigProvider.class, constants == null ? null : () -> Js.map(constants));
    }

    /** The step with each ${name} in its strings replaced by the value a server step set. */
    @SuppressWarnings("unchecked")
    public static <T> T expand(T value) {
        if (value instanceof String) {
            String text = (String) value;
            for (Map.Entry<String, String> entry : values.entrySet()) {
                text = text.replace("${" + entry.getKey() + "}", entry.getValue());
            }
            return (T) text;
        } else if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                map.put(entry.getKey(), expand(entry.getValue()));
            }
            return (T) map;
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                list.add(expand(item));
            }
            return (T) list;
        }
        return value;
    }
}

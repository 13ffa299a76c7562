// Start steps for the trackers: a simulated Tempo4 (model "1963") and the local time server.
package com.dradano.start;

import java.util.Map;

public class TrackerSteps {
    static Tempo4Device tempo4;
    static TimeServer timeServer;

    /**
     * {"tempo4": {name, address, ...}}: starts a simulated Tempo4 (see Tempo4Device); with
     * "dfuPackage" (a path) and "dfuImageSize" it also writes a firmware package there.
     */
    static String tempo4(Map<String, Object> spec) throws Exception {
        if (tempo4 != null) {
            tempo4.stop();
        }
        tempo4 = new Tempo4Device(spec).start();
        if (spec.containsKey("dfuPackage")) {
            Tempo4Device.writeDfuPackage((String) spec.get("dfuPackage"),
                    ((Number) spec.getOrDefault("dfuImageSize", 20000.0)).intValue());
        }
        return tempo4.name + " " + tempo4.address;
    }

    /** {"timeServer": {"port": 18080}}: the local time server, for the config's serverTimeUrl. */
    static String timeServer(Map<String, Object> spec) throws Exception {
        if (timeServer == null) {
            timeServer = new TimeServer(((Number) spec.getOrDefault("port", 0.0)).intValue());
        }
        return timeServer.url();
    }
}

// The start command: launches the app under Robolectric and plays JS's part from a JSON file of
// steps (see README.md). Run with: mvn -q test -Dtest=AppStart -Dsteps=FILE
package com.dradano.start;

import android.content.Intent;

import com.dradano.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs as one JUnit test under Robolectric at SDK 35 with native graphics mode; every step prints
 * its results through out, and the run ends by printing "== done".
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final PrintStream out = System.out;
    /**
     * The one Js is shared by every step helper, and AppManagementSteps replaces its activity when
     * the app starts MainActivity again.
     */
    private final Js js = new Js();
    /**
     * appManagement and ixsanex are made on the first step of their kind and then reused, so state
     * such as the followed activities carries over from step to step.
     */
    private AppManagementSteps appManagement;
    private final TrackerSteps tracker = new TrackerSteps(js, out);
    private IxsanexSteps ixsanex;

    @Test
    public void run() throws Exception {
        // With no -Dsteps property, the run is a single launch step with an empty object, so
        // MainActivity starts with no extras.
        String file = System.getProperty("steps");
        // The file must hold a JSON array at its top level; any other shape fails the cast to
        // List.
        List<Object> steps = file == null ? List.of(Js.parse("{\"launch\": {}}"))
                : Js.list(((List<?>) Js.parse(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8))).toArray());
        // Each message passed to this listener is printed with a "JS <- " prefix, between the step
        // lines.
        js.onMessage(message -> out.println("JS <- " + message));
        for (Object step : steps) {
            Map<String, Object> map = Js.map(step);
            // The heading names the step by the first key of its object and shows it as written,
            // before CommonSteps.expand rewrites it for running.
            out.println("== " + Js.map(step).keySet().iterator().next() + " " + new com.google.gson.Gson().toJson(step));
            run(CommonSteps.expand(map));
        }
        out.println("== done");
    }

    /** One step; each kind is a key of the step's object. */
    private void run(Map<String, Object> step) throws Exception {
        // Keys are tested in this order, so a step with several kinds runs only the first one that
        // matches; {"launch": {}, "wait": 5} only launches.
        if (step.containsKey("launch")) {
            MainActivity activity = js.launch(intent(Js.map(step.get("launch"))));
            out.println("activity: " + activity.getClass().getSimpleName());
            out.println("modules: " + js.host().getNativeModules().keySet());
            out.println("view managers: " + js.host().getViewManagers().keySet());
        } else if (step.containsKey("intent")) {
            js.deliver(intent(Js.map(step.get("intent"))));
        } else if (step.containsKey("call")) {
            // "Module.method" is split at dots and only the first two parts are used; a name with
            // no dot throws when target[1] is read.
            String[] target = ((String) step.get("call")).split("\\.");
            Object args = step.getOrDefault("args", new ArrayList<>());
            // The default is written as a double because it is read back through Number, like the
            // numbers parsed from the step.
            long timeout = ((Number) step.getOrDefault("timeout", 30000.0)).longValue();
            Js.Result result = js.call(target[0], target[1], (List<Object>) args, timeout);
            out.println(step.get("call") + " -> " + result);
        } else if (step.containsKey("constants")) {
            // The named module must be a BaseJavaModule; its constants map goes through
            // Arguments.fromJava so it prints as JSON.
            out.println(step.get("constants") + " constants: " + com.facebook.react.bridge.Arguments.toJson(
                    com.facebook.react.bridge.Arguments.fromJava(((com.facebook.react.bridge.BaseJavaModule)
                            js.module((String) step.get("constants"))).getConstants())));
        } else if (step.containsKey("activity")) {
            Class<?> type = Class.forName((String) step.get("activity"));
            // The named activity is built fresh on its own, apart from the activities that
            // AppManagementSteps follows.
            android.app.Activity activity = Robolectric.buildActivity((Class<android.app.Activity>) type).setup().get();
            out.println("activity: " + type.getSimpleName() + " shows " + Views.describe(activity.getWindow().getDecorView()));
        } else if (step.containsKey("server")) {
            CommonSteps.server(step, out);
        } else if (step.containsKey("libConfig")) {
            CommonSteps.libConfig(step);
        } else if (step.containsKey("view")) {
            ChartSteps.run(js, step, out);
        } else if (step.containsKey("appManagement")) {
            appManagement = appManagement != null ? appManagement : new AppManagementSteps(js);
            appManagement.run(Js.map(step.get("appManagement")));
        } else if (step.containsKey("barcode")) {
            out.println(CameraSteps.run(step.get("barcode")));
        } else if (step.containsKey("device")) {
            // a simulated device: the class com.dradano.start.<device>, made from the step
            SimulatedBleDevice device = (SimulatedBleDevice) Class.forName("com.dradano.start." + step.get("device"))
                    .getConstructor(Map.class).newInstance(step);
            out.println("device: " + device.getClass().getSimpleName() + " " + device.name + " " + device.address);
        } else if (step.containsKey("samsungHealth")) {
            out.println(SamsungHealthSteps.run(Js.map(step.get("samsungHealth"))));
        } else if (step.containsKey("tempo4")) {
            out.println("tempo4: " + TrackerSteps.tempo4(Js.map(step.get("tempo4"))));
        } else if (step.containsKey("tracker2023")) {
            out.println("tracker2023: " + Tracker2023Device.step(Js.map(step.get("tracker2023"))));
        } else if (step.containsKey("ixsanex")) {
            ixsanex = ixsanex != null ? ixsanex : new IxsanexSteps(js, out);
            ixsanex.run(step);
        } else if (tracker.run(step)) {
            // permissions, bluetooth, buildTrackers (TrackerSteps)
        } else if (step.containsKey("wait")) {
            Js.idle(0);
            // Work queued so far runs first; the condition never holds, so the step lasts until
            // its timeout, which is the step's number.
            Js.waitFor(() -> false, ((Number) step.get("wait")).longValue());
        } else {
            throw new IllegalArgumentException("unknown step " + step.keySet());
        }
    }

    /** An intent for MainActivity with the step's string extras. */
    private static Intent intent(Map<String, Object> spec) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.dradano", MainActivity.class.getName());
        Object extras = spec.get("extras");
        if (extras != null) {
            for (Map.Entry<String, Object> extra : Js.map(extras).entrySet()) {
                // Each extra is put as a string, so a number or boolean from the step arrives in
                // MainActivity in its String.valueOf form.
                intent.putExtra(extra.getKey(), String.valueOf(extra.getValue()));
            }
        }
        return intent;
    }
}

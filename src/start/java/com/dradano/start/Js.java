// The JS side of the app for the start command and the tests: there is no JS bundle here, so this
// plays its part. It launches MainActivity under Robolectric, calls module methods as the bridge
// does, waits for their promises and records every event that reaches JS.
package com.dradano.start;

import android.content.Intent;
import android.os.Looper;

import com.dradano.App;
import com.dradano.MainActivity;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

public class Js {
    /** A call that reached JS: module, method and arguments as JSON. */
    public static class Message {
        public final String module;
        public final String method;
        public final List<Object> args;

        Message(String module, String method, List<Object> args) {
            this.module = module;
            this.method = method;
            this.args = args;
        }

        /** The first argument as an event name, for DeviceEventEmitter.emit. */
        public String name() {
            return String.valueOf(args.get(0));
        }

        public String json(int index) {
            return Arguments.toJson(args.get(index));
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(module + "." + method + "(");
            for (int i = 0; i < args.size(); i++) {
                text.append(i == 0 ? "" : ", ").append(json(i));
            }
            return text.append(")").toString();
        }
    }

    /** The settled value of a promise. */
    public static class Result {
        public boolean promise = true;
        public boolean settled;
        public boolean resolved;
        public Object value;

        public String json() {
            return Arguments.toJson(value);
        }

        @Override
        public String toString() {
            return !promise ? "returned" : !settled ? "pending" : (resolved ? "resolve " : "reject ") + json();
        }
    }

    public final List<Message> messages = new CopyOnWriteArrayList<>();
    public ActivityController<MainActivity> activity;
    private Consumer<Message> onMessage = message -> { };

    public Js() {
        standin.keystore.AndroidKeyStoreProvider.install();
        ReactContext.addJSReceiver((module, method, args) -> {
            Message message = new Message(module, method, args);
            messages.add(message);
            onMessage.accept(message);
        });
    }

    public void onMessage(Consumer<Message> listener) {
        onMessage = listener;
    }

    /** Starts MainActivity with the intent (or a plain launcher intent) and resumes it. */
    public MainActivity launch(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(0);
        return activity.get();
    }

    /** Hands a new intent to the running MainActivity. */
    public void deliver(Intent intent) {
        activity.newIntent(intent);
        idle(0);
    }

    public ReactInstanceManager host() {
        return App.getInstance().getReactNativeHost().getReactInstanceManager();
    }

    public NativeModule module(String name) {
        NativeModule module = host().getNativeModules().get(name);
        if (module == null) {
            throw new IllegalArgumentException("no module " + name);
        }
        return module;
    }

    /**
     * Calls module.method with JS arguments (JSON-like Java values); a Promise
     * parameter is filled in. Waits up to timeoutMs for a promise to settle.
     */
    public Result call(String moduleName, String methodName, List<Object> args, long timeoutMs) throws Exception {
        NativeModule module = module(moduleName);
        Method method = null;
        for (Method candidate : module.getClass().getMethods()) {
            if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(ReactMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no method " + moduleName + "." + methodName);
        }
        final Result result = new Result();
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        boolean hasPromise = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Promise.class) {
                hasPromise = true;
                values[i] = new PromiseImpl(settle(result, true), settle(result, false));
            } else {
                values[i] = convert(types[i], next < args.size() ? args.get(next) : null);
                next++;
            }
        }
        method.invoke(module, values);
        if (hasPromise) {
            waitFor(() -> result.settled, timeoutMs);
        } else {
            idle(0);
            result.promise = false;
        }
        return result;
    }

    private static Callback settle(Result result, boolean resolved) {
        return callbackArgs -> {
            result.settled = true;
            result.resolved = resolved;
            result.value = callbackArgs.length > 0 ? callbackArgs[0] : null;
        };
    }

    private static Object convert(Class<?> type, Object value) {
        Object js = Arguments.fromJava(value);
        if (type == int.class || type == Integer.class) return js == null ? 0 : ((Double) js).intValue();
        if (type == long.class || type == Long.class) return js == null ? 0L : ((Double) js).longValue();
        if (type == double.class || type == Double.class) return js == null ? 0.0 : js;
        if (type == float.class || type == Float.class) return js == null ? 0f : ((Double) js).floatValue();
        if (type == boolean.class || type == Boolean.class) return js != null && (Boolean) js;
        if (type == String.class) return js == null ? null : js.toString();
        if (type == ReadableMap.class || type == ReadableArray.class) return js;
        return value;
    }

    /** Runs the main looper, letting its clock follow real time, until the condition holds. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(10);
        }
        return true;
    }

    /** Runs what is due on the main looper, after advancing its clock by ms. */
    public static void idle(long ms) {
        if (ms > 0) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        } else {
            shadowOf(Looper.getMainLooper()).idle();
        }
        SimulatedBleDevice.advertiseAll();
    }

    /** Turns a JSON text into Java maps, lists, numbers, strings and booleans. */
    public static Object parse(String json) {
        return new com.google.gson.Gson().fromJson(json, Object.class);
    }

    public static List<Object> list(Object... values) {
        return new ArrayList<>(java.util.Arrays.asList(values));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }
}

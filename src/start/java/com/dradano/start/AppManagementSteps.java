// Part of the start command: the app management steps. It sets the Remote Config values that the
// Firebase Remote Config stand-in fetches, brings the app back from the background (App starts
// H365AppManagementJob when an activity resumes), presses back or a dialog button, follows the
// activities that the app starts, and prints the activity in front and the dialog showing.
package com.dradano.start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dradano.App;
import com.dradano.MainActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

public class AppManagementSteps {
    private static final Pattern NOW = Pattern.compile("now([+-]\\d+)");

    private final Js js;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    public AppManagementSteps(Js js) {
        this.js = js;
        // the device has a store app that opens market: links
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        Application application = App.getInstance();
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    /**
     * Writes the values for the Remote Config stand-in to fetch; a value "now+S" or "now-S" becomes
     * the date S seconds from now in the maintenance format.
     */
    public static Map<String, String> setRemoteConfig(Map<String, Object> values) throws Exception {
        Map<String, String> json = new LinkedHashMap<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String value = String.valueOf(entry.getValue());
            Matcher now = NOW.matcher(value);
            if (now.matches()) {
                value = format.format(new Date(System.currentTimeMillis() + Long.parseLong(now.group(1)) * 1000));
            }
            json.put(entry.getKey(), value);
        }
        File file = File.createTempFile("remoteconfig", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), new com.google.gson.Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseRemoteConfig.SOURCE_PROPERTY, file.getPath());
        return json;
    }

    /**
     * The step {"appManagement": {"remoteConfig": {…}, "resume": true, "after": seconds, "press": "back" or
     * a button's text}}: each part is optional; prints what happens.
     */
    public void run(Map<String, Object> spec) throws Exception {
        if (spec.containsKey("remoteConfig")) {
            line("remote config <- " + setRemoteConfig(Js.map(spec.get("remoteConfig"))));
        }
        long after = ((Number) spec.getOrDefault("after", 0.0)).longValue();
        if (Boolean.TRUE.equals(spec.get("resume"))) {
            ActivityController<? extends Activity> front = front();
            front.pause().stop();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(after));
            line("back after " + after + " s: " + name(front.get()));
            front.restart().resume();
        } else if (after > 0) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(after));
        }
        if (spec.containsKey("press")) {
            press((String) spec.get("press"));
        }
        follow();
        ActivityController<? extends Activity> front = front();
        line("front: " + (front == null ? "none" : name(front.get()) + " shows " + Views.describe(front.get().getWindow().getDecorView())));
        Dialog dialog = dialog();
        line("dialog: " + (dialog == null ? "none" : Views.describe(dialog.getWindow().getDecorView())
                + ", cancelable " + shadowOf(dialog).isCancelable()));
    }

    /** The activity in front: the last one resumed and not finished. */
    public ActivityController<? extends Activity> front() {
        if (activities.isEmpty() && js.activity != null) {
            activities.add(js.activity);
        }
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** The dialog showing, if any. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Back goes to the dialog if one shows, else to the activity in front; a text clicks that dialog button. */
    public void press(String key) {
        Dialog dialog = dialog();
        if (key.equals("back")) {
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
            if (dialog != null) {
                dialog.dispatchKeyEvent(down);
                dialog.dispatchKeyEvent(up);
                line("back on the dialog: " + (dialog.isShowing() ? "still showing" : "closed"));
            } else {
                Activity activity = front().get();
                activity.dispatchKeyEvent(down);
                activity.dispatchKeyEvent(up);
                line("back on " + name(activity) + ": " + (activity.isFinishing() ? "finishing" : "stays"));
            }
        } else {
            Button button = dialog == null ? null : button(dialog.getWindow().getDecorView(), key);
            if (button == null) {
                throw new IllegalStateException("no dialog button " + key);
            }
            button.performClick();
            line("pressed " + key);
        }
        Js.idle(0);
    }

    /**
     * Lets the app's delayed work run, starts the app's own activities that it asked for (the one
     * in front pauses first) and reports the others; drops the finished ones.
     */
    public void follow() {
        Application application = App.getInstance();
        for (int round = 0; round < 5; round++) {
            Js.idle(0);
            Intent intent = shadowOf(application).getNextStartedActivity();
            if (intent == null) {
                break;
            }
            ComponentName component = intent.getComponent();
            if (component == null || !component.getPackageName().equals(application.getPackageName())) {
                android.content.pm.ResolveInfo info = application.getPackageManager().resolveActivity(intent, 0);
                line("started outside the app: " + intent.getAction() + " " + intent.getData()
                        + (info == null ? "" : " -> " + info.activityInfo.packageName));
                continue;
            }
            line("started " + component.getShortClassName() + " flags 0x" + Integer.toHexString(intent.getFlags()));
            ActivityController<? extends Activity> previous = front();
            if (previous != null) {
                previous.pause();
            }
            ActivityController<? extends Activity> next;
            try {
                next = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (previous != null) {
                previous.stop();
            }
            activities.add(next);
            if (next.get() instanceof MainActivity) {
                js.activity = (ActivityController<MainActivity>) next;
            }
        }
        // the app finishes activities 100 ms after starting the next one
        Js.idle(150);
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                if (controller == front()) {
                    controller.pause();
                }
                controller.stop().destroy();
                activities.remove(controller);
                line("finished " + name(controller.get()));
            }
        }
    }

    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text) && view.isShown()) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = button(((ViewGroup) view).getChildAt(i), text);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    private static String name(Activity activity) {
        return activity.getClass().getSimpleName();
    }

    private static void line(String text) {
        System.out.println(text);
    }
}

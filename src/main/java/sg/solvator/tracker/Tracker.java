/*
 * Wraps the Snowplow Android tracker in one process-wide instance that all static methods share.
 * Each start overload ends in one of two _start methods. These store the environment, config and
 * context, and build the Snowplow tracker only while spTracker is still null. Later start calls
 * overwrite the stored fields, but the running tracker keeps the settings it was built with. The
 * tracking methods build ScreenView or Structured events and pass them to track, which drops them
 * if start has not yet created the tracker.
 */
package sg.solvator.tracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.WebSettings;

import com.snowplowanalytics.snowplow.tracker.DevicePlatforms;
import com.snowplowanalytics.snowplow.tracker.Emitter;
import com.snowplowanalytics.snowplow.tracker.Subject;
import com.snowplowanalytics.snowplow.tracker.events.Event;
import com.snowplowanalytics.snowplow.tracker.events.ScreenView;
import com.snowplowanalytics.snowplow.tracker.events.Structured;

public class Tracker {
    /**
     * Created lazily by instance() on first use and reused by every static call.
     */
    private static Tracker instance;

    private static final String TAG = "SOLVATORTracker";
    private Context context;
    private Environment environment;
    /**
     * Default config for the Environment-based start overloads; createTracker reads its
     * geolocation and screenview flags.
     */
    private TrackerConfig trackerConfig = new TrackerConfig();
    private com.snowplowanalytics.snowplow.tracker.Tracker spTracker;

    private Tracker() {
    }

    private static Tracker instance() {
        if (instance == null) {
            instance = new Tracker();
        }
        return instance;
    }

    /**
     * Falls back to the STAGING environment with no callbacks.
     */
    public static void start(Activity activity) {
        start(activity, Environment.STAGING);
    }

    public static void start(Activity activity, Environment environment) {
        start(activity, environment, null, null);
    }

    public static void start(Activity activity, Environment environment, SuccessCallback successCallback, FailureCallback failureCallback) {
        instance()._start(activity, environment, successCallback, failureCallback);
    }

    private void _start(Activity activity, Environment environment, SuccessCallback successCallback, FailureCallback failureCallback) {
        // The application context is stored instead of the Activity, so the tracker does not hold
        // a reference to the Activity.
        _start(activity.getApplicationContext(), environment, successCallback, failureCallback);
    }

    public static void start(Context context) {
        start(context, Environment.STAGING);
    }

    public static void start(Context context, Environment environment) {
        start(context, environment, null, null);
    }

    public static void start(Context context, Environment environment, SuccessCallback successCallback, FailureCallback failureCallback) {
        instance()._start(context, environment, successCallback, failureCallback);
    }

    private void _start(Context context, Environment environment, SuccessCallback successCallback, FailureCallback failureCallback) {
        // Fields are overwritten on every call, but they only matter when createTracker runs on
        // the first start.
        this.environment = environment;
        this.context = context;

        if (spTracker == null) {
            createTracker(context, successCallback, failureCallback);

            Log.i(TAG, "Started (1.4.1)");
        }
    }

    public static void start(Activity activity, TrackerConfig trackerConfig) {
        start(activity, trackerConfig, null, null);
    }

    public static void start(Activity activity, TrackerConfig trackerConfig, SuccessCallback successCallback, FailureCallback failureCallback) {
        instance()._start(activity.getApplicationContext(), trackerConfig, successCallback, failureCallback);
    }

    public static void start(Context context, TrackerConfig trackerConfig) {
        start(context, trackerConfig, null, null);
    }

    public static void start(Context context, TrackerConfig trackerConfig, SuccessCallback successCallback, FailureCallback failureCallback) {
        instance()._start(context, trackerConfig, successCallback, failureCallback);
    }

    private void _start(Context context, TrackerConfig trackerConfig, SuccessCallback successCallback, FailureCallback failureCallback) {
        this.environment = trackerConfig.getEnvironment();
        // This sets the log level on the config's Environment object before createTracker reads
        // environment.getLogLevel().
        this.environment.setLogLevel(trackerConfig.getLogLevel());
        // The config must be replaced before createTracker, which reads its geolocation and
        // screenview flags.
        this.trackerConfig = trackerConfig;
        this.context = context;

        if (spTracker == null) {
            createTracker(context, successCallback, failureCallback);

            Log.i(TAG, "Started (1.4.1)");
        }
    }

    private void createTracker(Context context, SuccessCallback successCallback, FailureCallback failureCallback) {
        // Any existing Snowplow tracker is closed first, so the init below replaces it rather than
        // running alongside it.
        com.snowplowanalytics.snowplow.tracker.Tracker.close();

        String packageName = context.getPackageName();
        // The environment namespace is passed as the tracker namespace, and the package name as
        // the app id.
        String appName = environment.getNamespace();

        // Either callback may be null when one of the shorter start overloads was used.
        TrackerCallback trackerCallback = new TrackerCallback(successCallback, failureCallback);
        // Events are sent to the environment's collector URL, using its security and method
        // settings; request results go to the wrapped callbacks.
        Emitter emitter = new Emitter.EmitterBuilder(environment.getCollectorUrl(), context)
                .security(environment.getSecurity())
                .method(environment.getMethod())
                .callback(trackerCallback.getRequestCallback())
                .tick(1)
                .build();

        final Subject subject = new Subject.SubjectBuilder()
                .context(context)
                .build();

        // This reads this.context, which _start assigns before calling createTracker, so that
        // order must be kept.
        subject.setUseragent(WebSettings.getDefaultUserAgent(this.context));

        // Storing the built tracker in spTracker is what stops later start calls from building
        // another one.
        spTracker = com.snowplowanalytics.snowplow.tracker.Tracker.init(
                new com.snowplowanalytics.snowplow.tracker.Tracker.TrackerBuilder(emitter, appName, packageName, context)
                        .level(environment.getLogLevel())
                        .base64(false)
                        .platform(DevicePlatforms.Mobile)
                        .subject(subject)
                        .threadCount(20)
                        .applicationContext(true)
                        .sessionContext(true)
                        .mobileContext(true)
                        .screenContext(true)
                        .geoLocationContext(trackerConfig.isGeoLocationEnabled())
                        .applicationCrash(true)
                        .lifecycleEvents(true)
                        .foregroundTimeout(600L)
                        .backgroundTimeout(300L)
                        .installTracking(true)
                        .screenviewEvents(trackerConfig.isScreenviewEventsEnabled())
                        .build());
    }

    public static void trackOnResume(Activity activity) {
        instance()._trackOnResume(activity);
    }

    private void _trackOnResume(Activity activity) {
        // The screen name is the Activity's simple class name; for example, a MainActivity
        // instance is tracked as "MainActivity".
        String name = activity.getClass().getSimpleName();
        trackScreenView(name);
    }

    private void track(Event event) {
        // Events sent before start has run are silently dropped rather than queued.
        if (instance().spTracker != null) {
            instance().spTracker.track(event);
        }
    }

    public static void trackScreenView(String name) {
        instance()._trackScreenView(name);
    }

    private void _trackScreenView(String name) {
        ScreenView screenView = ScreenView.builder()
                .name(name)
                .build();

        track(screenView);
    }

    public static void trackEvent(String category, String action, String label, String property, Double value) {
        instance()._trackEvent(category, action, label, property, value);
    }

    public static void trackEvent(String category, String action) {
        // The label, property and value are left null.
        trackEvent(category, action, null, null, null);
    }

    private void _trackEvent(String category, String action, String label, String property, Double value) {
        Structured structured = Structured.builder()
                .category(category)
                .action(action)
                .label(label)
                .property(property)
                .value(value)
                .build();

        track(structured);
    }
}

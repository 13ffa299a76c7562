/*
 * Tests how the main activity's launch and later intents become messages to JS, read back from
 * js.messages after each call. Each test builds an ACTION_MAIN intent with string extras and
 * passes it to js.launch for a first start or js.deliver for a later one. Launch options must
 * always arrive as the second argument of an AppRegistry.runApplication message for
 * H365StayActive. Later intents are expected as events named by the payload. The last test checks
 * the protecting activity's layout through Views.describe.
 */
package com.dradano;

import android.content.Intent;

import com.dradano.start.Js;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Js js = new Js();

    /**
     * Extras come as key, value pairs, so intent("a", "1", "b", "2") puts a=1 and b=2; an odd
     * count reads past the end of the array and throws.
     */
    private static Intent intent(String... extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /**
     * The list is cleared first so index 0 is this launch's message, not one left over from an
     * earlier launch in the same test.
     */
    private String launchOptions(Intent intent) {
        js.messages.clear();
        js.launch(intent);
        Js.Message run = js.messages.get(0);
        assertEquals("AppRegistry.runApplication", run.module + "." + run.method);
        assertEquals("H365StayActive", run.name());
        return run.json(1);
    }

    private static void assertJson(String expected, String actual) {
        assertEquals(Js.parse(expected), Js.parse(actual));
    }

    @Test
    public void launchPassesThePayloadWithAppStateToJs() {
        // The payload's own appState "x" is replaced by onLaunch, and tracker_auto_sync is added
        // to every launch's options.
        assertJson("{\"appState\":\"onLaunch\",\"screen\":\"steps\",\"tracker_auto_sync\":\"enabled\"}",
                launchOptions(intent("remote_notification", "{\"screen\":\"steps\",\"appState\":\"x\"}")));
    }

    @Test
    public void launchWithoutPayloadKeepsOtherExtrasOrMarksTheLaunch() {
        // With no known extra the launch is marked onLaunch; an unknown extra is passed on as it
        // is with no appState; an empty deep_link counts as no payload and is kept as a plain
        // extra.
        assertJson("{\"appState\":\"onLaunch\",\"tracker_auto_sync\":\"enabled\"}", launchOptions(intent()));
        assertJson("{\"foo\":\"bar\",\"tracker_auto_sync\":\"enabled\"}", launchOptions(intent("foo", "bar")));
        assertJson("{\"deep_link\":\"\",\"tracker_auto_sync\":\"enabled\"}", launchOptions(intent("deep_link", "")));
    }

    @Test
    public void firstNonEmptyKnownExtraWinsInOrder() {
        // deep_link wins over universal_link, whatever order the extras were added in, and the
        // empty remote_notification is skipped.
        assertJson("{\"appState\":\"onLaunch\",\"from\":\"deep\",\"tracker_auto_sync\":\"enabled\"}",
                launchOptions(intent("universal_link", "{\"from\":\"universal\"}", "deep_link", "{\"from\":\"deep\"}",
                        "remote_notification", "")));
    }

    @Test
    public void wakeSendsTheEventNamedByMessageKey() {
        // Launching first means the intents below are delivered to a running activity; the clear
        // leaves only their messages.
        js.launch(intent());
        js.messages.clear();
        // message_key names the event; without one, the extra's key is the name, and an intent
        // with no known extra sends nothing, so two messages are expected from three intents.
        js.deliver(intent("deep_link", "{\"message_key\":\"open_steps\",\"id\":\"7\"}"));
        js.deliver(intent("remote_notification", "{\"title\":\"hi\"}"));
        js.deliver(intent("foo", "bar"));
        assertEquals(2, js.messages.size());
        assertEquals("open_steps", js.messages.get(0).name());
        // The payload goes out as a JSON string, itself quoted, with appState onWake after the
        // payload's own keys.
        assertEquals("\"{\\\"message_key\\\":\\\"open_steps\\\",\\\"id\\\":\\\"7\\\",\\\"appState\\\":\\\"onWake\\\"}\"",
                js.messages.get(0).json(1));
        assertEquals("remote_notification", js.messages.get(1).name());
        assertTrue(js.messages.get(1).json(1).contains("onWake"));
    }

    @Test
    public void payloadThatIsNoFlatJsonObjectCountsAsNone() {
        // A nested object is not a flat payload, so it is passed on as the raw extra string with
        // no appState.
        assertJson("{\"deep_link\":\"{\\\"a\\\":{\\\"b\\\":1}}\",\"tracker_auto_sync\":\"enabled\"}",
                launchOptions(intent("deep_link", "{\"a\":{\"b\":1}}")));
        js.messages.clear();
        // On wake, a payload that does not parse sends no message at all.
        js.deliver(intent("remote_notification", "not json"));
        assertEquals(0, js.messages.size());
    }

    @Test
    public void protectingActivityShowsItsLayout() {
        // setup takes the activity through create, start and resume; describe then lists only
        // visible text views, here a single one.
        PPHProtectingActivity activity = Robolectric.buildActivity(PPHProtectingActivity.class).setup().get();
        assertEquals("AppCompatTextView \"H365 Stay Active\"",
                com.dradano.start.Views.describe(activity.getWindow().getDecorView()));
    }
}
